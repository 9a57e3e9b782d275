/*
 * One key/value entry of an Assoc, named by the key's display string and holding the value
 * pointer.
 */
package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.debug.OScriptDebugTarget;

import org.eclipse.debug.core.DebugException;

class AssocEntryVariable extends ChildVariable {
	private AssocValue assocValue;
	private long keyPtr;
	private OScriptVariable keyVariable;

	AssocEntryVariable(OScriptDebugTarget target,  OScriptVariable parentVariable, AssocValue parent,  long keyPtr, String keyDisplayString, long valPtr) {
		super(target, keyDisplayString, valPtr, parentVariable);

		assocValue = parent;
		this.keyPtr = keyPtr;

		// Wraps the key pointer as a separate variable under the same display name.
		keyVariable = new OScriptVariable(target, keyDisplayString, keyPtr);

		fSupportsValueModification = true;
	}

	@Override
	public void setValue(String newval) throws DebugException {
		// Edits go through the owning AssocValue, which writes under this key remotely and
		// refreshes the parent variable; nothing happens when the Assoc pointer is 0.
		assocValue.addAssocItem(keyPtr, newval);
	}

	/**
	 * Returns the key variable.
	 */
	public OScriptVariable getKeyVariable() {
		return keyVariable;
	}
}
