/*
 * Expands an OScript Assoc for the Variables view. getChildren fetches the assoc from the VM by
 * its value pointer and wraps each entry as an AssocEntryVariable under the owning variable.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptVariable;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.AssocDTO;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Represents OScript Assoc Values in
 * The Eclipse Variables view.
 *
 */
public final class AssocValue extends ContainerValue {

	public AssocValue(OScriptServer server, long kosValuePtr, OScriptVariable variable) {
		super(server, kosValuePtr, variable);
	}

	/**
	 * Returns the children of this Object
	 */
	public List<IOScriptVariable> getChildren()
	{
		List<IOScriptVariable> children = new ArrayList<IOScriptVariable>();
		AssocDTO assoc = null;
		// On a remote failure the VM's vitality is checked and the error logged, leaving assoc
		// null so an empty list comes back instead of an exception.
		try {
			assoc = getVM().getAssoc(getValuePtr());
			if (assoc == null) {
				OclipsePlugin.logError("There was an error retrieving the assoc entries.");
			}
		} catch (RemoteException e) {
			VMRegistry.getInstance().checkVitality(server.getEclipseProject());
			OclipsePlugin.logError("There was an error retrieving the assoc entries.", e);
		}
		
		if (assoc != null) {
			//The len field is at position 0. 
			for (int i = 1; i < assoc.fEntries.size(); i++) {
				AssocDTO.AssocEntry entry = assoc.fEntries.get(i);
				children.add(new AssocEntryVariable(server, getVariable(), this, 
						entry.fKeyPtr,
						entry.fKeyDisplayString,
						entry.fValuePtr
						));
			}
			return children;

		} else { //Maybe not a valid OScript value
			return children;
		}
	}
}
