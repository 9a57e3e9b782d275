/*
 * Lists the rows of a record-array value held in the VM as child variables. Every call fetches the
 * row pointers, and each becomes an OTTableEntryVariable named by its position. A remote failure
 * or a null result is logged and gives an empty list.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptVariable;
import com.weldero.oclipse.vm.VMRegistry;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulation of an OTTable value.
 * 
 */

public final class OTTableValue extends ContainerValue {

	public OTTableValue(OScriptServer server, long kosValuePtr, OScriptVariable variable) {
		super(server, kosValuePtr, variable);
	}

	/* Overridden from ContainerValue */
	@Override
	public List<IOScriptVariable> getChildren() {
		List<IOScriptVariable> children = new ArrayList<IOScriptVariable>();
		long rows[] = null;
		int i = 0;

		try {
			rows = getVM().getOTTableRows(getValuePtr());
			if (rows == null) {
				OclipsePlugin.logError("Error getting OTTable rows");
			}
		} catch (RemoteException e) {
			VMRegistry.getInstance().checkVitality(server.getEclipseProject());
			OclipsePlugin.logError("Error getting OTTable rows", e);
		}

		if (rows != null) {
			for (i = 0; i < rows.length; i++) {
				// The index is i + 1, so names start at 1. The third row (i = 2) is shown as
				// "[3]".
				children.add(new OTTableEntryVariable(server, rows[i], getVariable(), this, i + 1));
			}
		}

		return children;
	}

}
