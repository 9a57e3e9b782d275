/*
 * Models one Assoc entry as a child variable named by the key's display string and pointing at the
 * value, with a second variable wrapping the key pointer so the key can be inspected too.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.model.oscript.IOScriptVariable;

public final class AssocEntryVariable extends ChildVariable {

	private long keyPtr;
	private OScriptVariable keyVariable;
	
	public AssocEntryVariable(OScriptServer server, OScriptVariable parent, AssocValue assocValue, long keyPtr, String keyDisplayString, long valuePtr) {
		super(server, keyDisplayString, valuePtr, parent);
		this.keyPtr = keyPtr;
		keyVariable = new OScriptVariable(server,keyDisplayString, keyPtr);
	}
	
	public IOScriptVariable getKeyVariable() {
		return keyVariable;
	}
	
	public long getKeyPtr() {
		return keyPtr;
	}

}
