/*
 * Variable whose displayed name gets a $$ prefix, so a variable named count is shown as $$count.
 */
package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.debug.OScriptDebugTarget;

import org.eclipse.debug.core.DebugException;

public class ThreadGlobalVariable extends OScriptVariable {
	public ThreadGlobalVariable(OScriptDebugTarget target, String nameString, long kosValuePtr) {
		super(target, nameString, kosValuePtr);
	}

	@Override
	public String getName() throws DebugException {
		return "$$" + super.getName();
	}
}
