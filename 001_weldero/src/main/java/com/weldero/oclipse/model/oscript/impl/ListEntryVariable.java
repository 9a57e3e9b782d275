/*
 * Names a list element variable by its bracketed position, for example "[3]" when i is 3.
 */
package com.weldero.oclipse.model.oscript.impl;

public final class ListEntryVariable extends ChildVariable {

	public ListEntryVariable(OScriptServer server, long valuePtr, OScriptVariable parent, ListValue listValue, int i) {
		super(server, "[" + i + "]", valuePtr, parent);
	}

}
