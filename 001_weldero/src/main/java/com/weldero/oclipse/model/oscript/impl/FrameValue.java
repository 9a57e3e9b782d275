package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptVariable;
import com.weldero.oclipse.vm.VMRegistry;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Represents OScript Frame Values in the 
 * Eclipse Variables view. Essentially an Object Type
 * that is never directly used by the user when interacting 
 * with OScript (ie, it is hidden from the user). 
 *
 */
public final class FrameValue extends ContainerValue {

	public FrameValue(OScriptServer server, OScriptVariable parentVariable, long frameValPtr) {
		super(server, frameValPtr, parentVariable);
	}

	/**
	 * Returns the children of this Object
	 */
	public List<IOScriptVariable> getChildren()
	{
		List<IOScriptVariable> children = new ArrayList<IOScriptVariable>();
		Object[][] parentsAndSlots = null;
		try {
			// Each row is expected to be a String slot name and a Long value pointer; any other
			// shape fails the casts below.
			parentsAndSlots = getVM().getFrameSlots(getValuePtr());
			// A null result and a remote failure are both logged rather than thrown, so the caller
			// gets an empty list.
			if (parentsAndSlots == null) {
				OclipsePlugin.logError("Error getting Frame parents and/or slots");
			}
		} catch (RemoteException e) {
			VMRegistry.getInstance().checkVitality(server.getEclipseProject());
			OclipsePlugin.logError("Error getting Frame parents and/or slots",e);
		}
		if (parentsAndSlots != null) {
			for (Object[] os:parentsAndSlots) {
				// Children are plain OScriptVariables, not ChildVariables, so they carry no parent
				// link.
				children.add(new OScriptVariable(server,
						//Slot name
						(String)os[0],
						//Slot value pointer
						((Long)os[1]).longValue()
						));
			}
			return children;

		} else { //Maybe not a valid OScript value
			return children;
		}
	}
}
