/*
 * Expands an OScript List for the Variables view. getChildren asks the VM for the element value
 * pointers and wraps each one as a ListEntryVariable under the owning variable. A remote failure
 * is logged after a VM vitality check and gives an empty list.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptVariable;
import com.weldero.oclipse.vm.VMRegistry;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Represents OScript List Values in
 * The Eclipse Variables view.
 *
 */
public final class ListValue extends ContainerValue {

	public ListValue(OScriptServer server, long kosValuePtr, OScriptVariable variable) {
		super(server, kosValuePtr, variable);
	}

	/**
	 * Returns the children of this Object
	 */
	public List<IOScriptVariable> getChildren()
	{
		List<IOScriptVariable> children = new ArrayList<IOScriptVariable>();
		long[] ids = null;
		try {
			ids = getVM().getListValues(getValuePtr());
		} catch (RemoteException e) {
			VMRegistry.getInstance().checkVitality(server.getEclipseProject());
			OclipsePlugin.logError("Error getting List values.", e);
		}
		if (ids != null) {
			for (int i=0; i<ids.length; i++) {
				// Labels are one-based, so the pointer at array index 0 is shown as "[1]".
				children.add(new ListEntryVariable(server,ids[i], getVariable(), this,(i+1)));
			}
			return children;

		} else { //Maybe not a valid OScript value
			return children;
		}
	}
}
