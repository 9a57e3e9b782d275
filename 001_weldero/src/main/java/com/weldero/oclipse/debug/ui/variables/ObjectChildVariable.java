/*
 * Child entry of an ObjRefValue that can be edited: the flag enables modification, and setValue
 * hands the new expression, with this child's name, to the parent's setItem.
 */
package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.debug.OScriptDebugTarget;

import org.eclipse.debug.core.DebugException;

public class ObjectChildVariable extends ChildVariable {
	
	private String name;
	private ObjRefValue parentValue;

	ObjectChildVariable(OScriptDebugTarget dbgt, String nameString, long kosValuePtr, OScriptVariable parent, ObjRefValue parentValue) {
		super(dbgt, nameString, kosValuePtr, parent);
		this.name = nameString;
		this.parentValue = parentValue;
		fSupportsValueModification = true;
	}
	
	@Override
	public void setValue(String expression) throws DebugException {
		parentValue.setItem(name, expression);
	}

}
