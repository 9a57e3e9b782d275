/*
 * Lists the columns of a record value held in the VM as child variables. Every call fetches an
 * array of name and pointer pairs, and each pair becomes an OTRowEntryVariable named after its
 * column. A remote failure or a null result is logged and gives an empty list.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptVariable;
import com.weldero.oclipse.vm.VMRegistry;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulation of an OTRow value.
 * 
 */

public final class OTRowValue extends ContainerValue {

	public OTRowValue(OScriptServer server, long kosValuePtr, OScriptVariable variable) {
		super(server, kosValuePtr, variable);
	}

	/* Overridden from ContainerValue */
	@Override
	public List<IOScriptVariable> getChildren() {
		List<IOScriptVariable> children = new ArrayList<IOScriptVariable>();
		Object[][] entries = null;
		int i = 0;

		try {
			// Each entry is expected as [name, pointer]. Index 1 is cast to Long and unboxed, so
			// it must be non-null.
			entries = getVM().getOTRowEntries(getValuePtr());
			if (entries == null) {
				OclipsePlugin.logError("Error getting OTRow entries");
			}
		} catch (RemoteException e) {
			VMRegistry.getInstance().checkVitality(server.getEclipseProject());
			OclipsePlugin.logError("Error getting OTRow entries", e);
		}

		if (entries != null) {
			for (i = 0; i < entries.length; i++) {
				// Column numbers start at 1, so the first entry gets column 1.
				children.add(new OTRowEntryVariable(server, (Long) entries[i][1], getVariable(), this, i + 1, (String) entries[i][0]));
			}
		}

		return children;
	}

}
