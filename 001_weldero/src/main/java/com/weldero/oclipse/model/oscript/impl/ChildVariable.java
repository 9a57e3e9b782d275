/*
 * Adds a link from a plain variable to the variable that contains it, so list and assoc entries
 * can report their parent.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.model.oscript.IOScriptVariable;

public class ChildVariable extends OScriptVariable {

	private OScriptVariable fParent;
	
	public ChildVariable(OScriptServer server, String name, long kosValuePtr, OScriptVariable parent) {
		super(server, name, kosValuePtr);
		fParent = parent;
	}

	public IOScriptVariable getParent() {
		return fParent;
	}

}
