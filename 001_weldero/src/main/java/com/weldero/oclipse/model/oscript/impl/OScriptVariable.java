/*
 * Wraps a named value held in the debug VM, which is identified by a long pointer. At construction
 * the VM is asked once for the value's type, and that type picks the wrapper class that will
 * represent it. The assoc, frame, list, objref, record and record-array wrappers also receive this
 * variable, so their child variables can point back to it. The variable never has a parent, and
 * its value is fixed once the constructor returns.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptValue;
import com.weldero.oclipse.model.oscript.IOScriptVariable;
import com.weldero.oclipse.model.oscript.ValueType;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;

import java.rmi.RemoteException;

/**
 * Implementation of IOScriptVariable for OScript debug variables.
 * 
 */
public class OScriptVariable implements IOScriptVariable {
	private OScriptServer server;
	private String fName;
	private IOScriptValue fValue;

	public OScriptVariable(OScriptServer server, String name, long kosValuePtr) {
		super();
		this.server = server;
		fName = name;
		// The wrapper is chosen only here and there is no setter, so fValue never changes
		// afterward.
		internalSetValue(kosValuePtr);
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public IOScriptVariable getParent() {
		return null;
	}

	@Override
	public IOScriptValue getValue() {
		return fValue;
	}

	protected IOScriptVM getVM() {
		return getServer().getVM();
	}

	protected OScriptServer getServer() {
		return server;
	}

	private void internalSetValue(long kosValuePtr) {
		// Starting at UNDEFINED means a failed remote type query still falls through to a generic
		// OScriptValue, so fValue is never left null.
		ValueType valueType = ValueType.UNDEFINED;
		IOScriptVM vm = server.getVM();
		try {
			valueType = ValueType.valueOf(vm.type(kosValuePtr));
		} catch (RemoteException e) {
			// After a remote failure the registry checks whether the project's VM is still alive.
			// The error is then logged and construction continues with the default type.
			VMRegistry.getInstance().checkVitality(server.getEclipseProject());
			OclipsePlugin.logError("Unable to get the type of this value.", e);
		}
		if (ValueType.ASSOC == valueType) {
			fValue = new AssocValue(server, kosValuePtr, this);
		} else if (ValueType.FRAME == valueType) {
			fValue = new FrameValue(server, this, kosValuePtr);
		} else if (ValueType.LIST == valueType) {
			fValue = new ListValue(server, kosValuePtr, this);
		} else if (ValueType.OBJREF == valueType) {
			fValue = new ObjRefValue(server, kosValuePtr, this);
		} else if (ValueType.RECORD == valueType) {
			fValue = new OTRowValue(server, kosValuePtr, this);
		} else if (ValueType.RECARRAY == valueType) {
			fValue = new OTTableValue(server, kosValuePtr, this);
		} else if (ValueType.SCRIPT == valueType) {
			fValue = new ScriptValue(server, kosValuePtr);
		} else if (ValueType.STRING == valueType) {
			fValue = new StringValue(server, kosValuePtr);
		} else if (ValueType.XLATE == valueType) {
			fValue = new XlateValue(server, kosValuePtr);
		} else if (ValueType.UNDEFINED == valueType) {
			// UNDEFINED and any type not listed above both end up as the generic OScriptValue.
			fValue = new OScriptValue(server, kosValuePtr);
		} else {
			fValue = new OScriptValue(server, kosValuePtr);
		}
	}
}
