/*
 * Wraps a named OScript VM value pointer as a debug variable. The constructor picks a value class
 * from the VM's type tag and keeps it in fValue, which owns the pointer until freeKOSValue
 * releases it. Variables are read-only by default; subclasses enable editing and override
 * setValue(String), which setValue(long) forwards to.
 */
package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.DebugVMWrapper;
import com.weldero.oclipse.debug.OScriptDebugElement;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oclipse.vm.VMRegistry;

import java.rmi.RemoteException;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

public class OScriptVariable extends OScriptDebugElement implements IVariable, Comparable <OScriptVariable> {

	/**
	 * Shared empty result for values that have no children or whose children fail to load, so
	 * callers get an array instead of null.
	 */
	public static final OScriptVariable[] NO_VARIABLES = new OScriptVariable[0];
	/**
	 * The name of the variable.
	 */
	protected String fName; 
	
	/**
	 * Owns the VM pointer, because every OScriptValue constructor records its pointer in the
	 * shared set of referenced pointers.
	 */
	protected OScriptValue fValue;
	/**
	 * Stays false here; the row and record-field entry variables set it to true.
	 */
	protected boolean fSupportsValueModification = false;
	protected boolean fHasValueChanged = false;

	/**
	 * Creates a variable with the given name and value.
	 * 
	 * @param target the backing debug target
	 * @param name the name of the variable
	 * @param kosValuePtr the underlying value
	 */
	public OScriptVariable(OScriptDebugTarget target, String name, long kosValuePtr) {
		super(target);
		fName= name;
		internalSetValue(kosValuePtr);
	}

	/**
	 * Asks the VM for the pointer's type tag and builds the matching value subclass. Container
	 * kinds (assoc, frame, list, objref, OTRow, OTTable) also receive this variable as their
	 * parent. Undefined and any unlisted type get a plain OScriptValue.
	 */
	void internalSetValue(long kosValuePtr) {
		DebugVMWrapper vm = getVM(); 
		int type = vm.type(kosValuePtr);
		if (vm.constant_KOSVALUE_TYPE_ASSOC() == type) {
			fValue = new AssocValue(getDebugTarget(), kosValuePtr, this);
		}
		else if (vm.constant_KOSVALUE_TYPE_FRAME() == type) {
			fValue = new FrameValue(getDebugTarget(), this, kosValuePtr);
		}
		else if (vm.constant_KOSVALUE_TYPE_LIST() == type) {
			fValue = new ListValue(getDebugTarget(), kosValuePtr, this);
		}
		else if (vm.constant_KOSVALUE_TYPE_OBJREF() == type) {
			fValue = new ObjRefValue(getDebugTarget(), kosValuePtr, this);
		}
		else if (vm.constant_KOSVALUE_TYPE_OTROW() == type) {
			fValue = new OTRowValue(getDebugTarget(), kosValuePtr, this);
		}
		else if (vm.constant_KOSVALUE_TYPE_OTTABLE() == type) {
			fValue = new OTTableValue(getDebugTarget(), kosValuePtr, this);
		}
		else if (vm.constant_KOSVALUE_TYPE_SCRIPT() == type) {
			fValue = new ScriptValue(getDebugTarget(), kosValuePtr);
		}
		else if (vm.constant_KOSVALUE_TYPE_STRING() == type) {
			fValue = new StringValue(getDebugTarget(), kosValuePtr);
		}
		else if (vm.constant_KOSVALUE_TYPE_XLATE() == type) {
			fValue = new XlateValue(getDebugTarget(), kosValuePtr);
		}
		else if (vm.constant_KOSVALUE_TYPE_UNDEFINED() == type) {
			fValue = new OScriptValue(getDebugTarget(), kosValuePtr);
		}
		else {
			fValue = new OScriptValue(getDebugTarget(), kosValuePtr);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IVariable#getName()
	 */	 
	public String getName()  throws DebugException{
		return fName;
	}	
	
	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IVariable#getValue()
	 */
	public OScriptValue getValue() throws DebugException {
		return fValue;
	}	
	
	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IVariable#getReferenceTypeName()
	 */	
	public String getReferenceTypeName()  throws DebugException{
		// The value fetches the class name from the VM on its first call and caches it.
		return fValue.getReferenceTypeName();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IValueModification#hasValueChanged()
	 */
	public boolean hasValueChanged() throws DebugException {
		return fHasValueChanged;
	}	
	
	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IValueModification#setValue(org.eclipse.debug.core.model.IValue)
	 */
	public void setValue(IValue value) throws DebugException {
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IValueModification#setValue(java.lang.String)
	 */
	public void setValue(String expression) throws DebugException {
	}	

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IValueModification#supportsValueModification()
	 */
	public boolean supportsValueModification() {
		return fSupportsValueModification;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IValueModification#verifyValue(org.eclipse.debug.core.model.IValue)
	 */
	public boolean verifyValue(IValue value) throws DebugException {
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IValueModification#verifyValue(java.lang.String)
	 */
	public boolean verifyValue(String expression) throws DebugException {
		return true;
	}

	/**
	 * This is to handle the value of composite variables.
	 * 
	 * @param kosValuePtr
	 * @throws DebugException
	 */
	public void setValue(long kosValuePtr) throws DebugException {
		try {
			String stringifiedValue = getVM().getRemoteVM().valueToString(kosValuePtr);
			setValue(stringifiedValue); // in this case we'll pass the stringified value to the OScriptVariable
		}
		catch (RemoteException e) {
			VMRegistry.getInstance().checkVitality(getVM().getRemoteVM());
			OclipsePlugin.logAndShowError("Could not set the variable value. See the error log for details.", e);
		}
	}

	/**
	 * Called by OTRowValue and OTTableValue after a successful write to the VM.
	 */
	public void valueUpdated () {
	}

	/**
	 * After the value frees its pointer it zeroes it, so a second call does nothing.
	 */
	public void freeKOSValue() {
		fValue.freeKOSValue();
	}

	/**
	 * Orders by name, case-sensitive, so "Zeta" sorts before "alpha".
	 */
	public int compareTo(OScriptVariable var) {
		return this.fName.compareTo(var.fName);
	}
	
}
