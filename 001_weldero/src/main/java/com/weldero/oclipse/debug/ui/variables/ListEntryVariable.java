/*
 * One element of an OScript List, named by its index in brackets, e.g. "[1]" for the first
 * element, since ListValue passes one-based indexes.
 */
package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.debug.OScriptDebugTarget;

import org.eclipse.debug.core.DebugException;

class ListEntryVariable extends ChildVariable {
	private ListValue fListValue;
	private int fListIndex;

	/**
	 * @param target
	 * @param val
	 * @param var
	 * @param lVar
	 * @param idx
	 */
	ListEntryVariable(OScriptDebugTarget target, long val, OScriptVariable var, ListValue lVar, int idx ) {
		super(target, "[" + idx + "]", val, var);
		fListValue = lVar;
		fListIndex = idx;
		fSupportsValueModification = true;
	}

	@Override
	public void setValue(String newval) throws DebugException {
		// Edits go through the owning ListValue using the same one-based index.
		fListValue.setListEntry(fListIndex, newval);
	}

}
