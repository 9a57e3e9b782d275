package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.debug.OScriptDebugTarget;

import org.eclipse.debug.core.DebugException;

/**
 * A single field of an OTRow. Name is the column index followed by the column name.
 */
class OTRowEntryVariable extends ChildVariable {
	private OTRowValue fOTRowValue;
	private int fColumn;
	
	OTRowEntryVariable(OScriptDebugTarget target, long entryValuePtr, OScriptVariable parentVariable, OTRowValue otRowValue, int column, String name) {
		// The name combines the 1-based column and the column name; column 2 named "ID" shows as
		// "[2] ID".
		super(target, "[" + column + "] " + name, entryValuePtr, parentVariable);
		fOTRowValue = otRowValue;
		fColumn = column;
		fSupportsValueModification = true;
	}

	@Override
	public void setValue(String expression) throws DebugException {
		// Edits are written back through the owning row, addressed by column.
		fOTRowValue.setOTRowEntry(fColumn, expression); 
	}
}
