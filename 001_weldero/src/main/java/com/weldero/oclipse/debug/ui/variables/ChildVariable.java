package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.debug.OScriptDebugTarget;

/**
 * A common super class for child variables of OScriptVariable. Child variables
 * are variables whose update calls the same on their parents
 * 
 */
class ChildVariable extends OScriptVariable {
	protected OScriptVariable fParentVariable;

	ChildVariable(OScriptDebugTarget target, String name, long kosvaluePtr, OScriptVariable parent) {
		super(target, name, kosvaluePtr);
		fParentVariable = parent;
	}

	/**
	 * Updates go to the parent. An edit inside nested containers is therefore handled by the
	 * top-level variable that owns them.
	 */
	@Override
	public void valueUpdated() {
		fParentVariable.valueUpdated();
	}
}
