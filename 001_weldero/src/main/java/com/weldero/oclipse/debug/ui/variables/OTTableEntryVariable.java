/*
 * One row of an OTTable, named "[n]" for its 1-based position n.
 */
package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.debug.OScriptDebugTarget;

import org.eclipse.debug.core.DebugException;

public class OTTableEntryVariable extends ChildVariable {
	private OTTableValue fOTTableValue;
	private int fPosition;
	
	OTTableEntryVariable(OScriptDebugTarget target, OScriptVariable parentVariable, OTTableValue otTableValue, int position, long valuePtr) {
		super(target, "[" + position + "]" , valuePtr, parentVariable);
		fOTTableValue = otTableValue;
		fPosition = position;
		fSupportsValueModification = true;
	}

	@Override
	public void setValue(String expression) throws DebugException {
		// Editing passes the text and position to the owning table, which writes the row back in
		// the VM.
		fOTTableValue.setRecord(fPosition, expression);
	}
}
