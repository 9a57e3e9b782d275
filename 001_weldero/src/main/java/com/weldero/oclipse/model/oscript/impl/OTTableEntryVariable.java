package com.weldero.oclipse.model.oscript.impl;

/**
 * Encapsulation of a row in an OTTable.
 * 
 */

public final class OTTableEntryVariable extends ChildVariable {

	public OTTableEntryVariable(OScriptServer server, long kosValuePtr, OScriptVariable parent, OTTableValue otTableValue, int index) {
		// Rows are named by bracketed index, e.g. index 3 gives "[3]".
		super(server, "[" + index + "]", kosValuePtr, parent);
	}

}
