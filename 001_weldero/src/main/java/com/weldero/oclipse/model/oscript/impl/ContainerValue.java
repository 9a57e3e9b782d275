package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.vm.VMRegistry;

import java.rmi.RemoteException;

/**
 * Represents the values of different 
 * possible OScript "container" type variables that can contain their own set of children. 
 *
 */
public abstract class ContainerValue extends OScriptValue {

	/**
	 * The variable holding this value, passed as the parent of child variables.
	 */
	private OScriptVariable fVariable;
	
	/**
	 * Generic constructor for this type of value.
	 */
	public ContainerValue(OScriptServer server, long kosValuePtr, OScriptVariable variable) {
		super(server, kosValuePtr);
		fVariable = variable;
	}

	public boolean hasChildren()
	{
		// Stays 0 on a remote failure, so an unreachable VM reports no children instead of
		// throwing.
		int length = 0;
		try {
			length = server.getVM().length(getValuePtr());
		} catch (RemoteException e) {
			VMRegistry.getInstance().checkVitality(server.getEclipseProject());
			OclipsePlugin.logError("There was an error getting the length of this value.",e);
		}
		if (length>0)
			return true;
		else
			return false;
	}
	
	protected OScriptVariable getVariable() {
		return fVariable;
	}
}
