package com.weldero.oclipse.model.oscript.impl;

/**
 * Encapsulation of an entry in an OTRow.
 * 
 */

public final class OTRowEntryVariable extends ChildVariable {

	public OTRowEntryVariable(OScriptServer server, long kosValuePtr, OScriptVariable parent, OTRowValue otRowValue, int column, String columnName) {
		// The entry takes its name from the column name.
		super(server, columnName, kosValuePtr, parent);
	}
}
