/*
 * Variable that remembers its starting pointer; valueUpdated resets it to that pointer, marks it
 * changed and fires a content event so views reload its children.
 */
package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.debug.OScriptDebugTarget;

import org.eclipse.debug.core.DebugEvent;

public class ThisVariable extends OScriptVariable {
	private long thisKOSValuePtr;

	public ThisVariable(OScriptDebugTarget scriptDebugTarget, String nameString, long kosValuePtr) {
		super(scriptDebugTarget, nameString, kosValuePtr);
		this.thisKOSValuePtr = kosValuePtr;
	}

	@Override
	public void valueUpdated() {
		internalSetValue(thisKOSValuePtr);
		fHasValueChanged = true;
		fireChangeEvent(DebugEvent.CONTENT);
	}
	
	
	
}
