/*
 * Value whose detail text is the VM's display string for its pointer wrapped in single quotes,
 * fetched on first request and then cached.
 */
package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.debug.OScriptDebugTarget;

import org.eclipse.debug.core.DebugException;

public final class XlateValue extends OScriptValue {

	public XlateValue(OScriptDebugTarget target, long kosValuePtr) {
		super(target, kosValuePtr);
	}

	@Override
	public String getDetailString() throws DebugException {
		if (fDetailString == null) {
			fDetailString = "'" + getVM().displayString(fKOSValuePtr)+ "'";
		}
		return fDetailString;
	}
}
