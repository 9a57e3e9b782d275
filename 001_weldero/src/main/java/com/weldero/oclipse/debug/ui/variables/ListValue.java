/*
 * Supplies the elements of an OScript List as ListEntryVariable children and writes edited
 * elements back to the remote VM by index.
 */
package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oclipse.vm.VMRegistry;

import java.rmi.RemoteException;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;

final class ListValue extends ContainerValue {

	ListValue(OScriptDebugTarget target, long valuePtr, OScriptVariable variable) {
		super(target, valuePtr, variable);
    }

    @Override
	protected IVariable[] loadVariables() {
		if (fKOSValuePtr == 0) //no value to retrieve variables for... empty list
			return OScriptVariable.NO_VARIABLES;

    	long[] values = getVM().getListValues(fKOSValuePtr);
		// A null result from the VM is logged and shown as an empty list.
		if(values != null) {
			OScriptVariable[] vars = new OScriptVariable[values.length];
			for(int i = 0; i < values.length; i++)
				vars[i] = new ListEntryVariable(getDebugTarget(), values[i], fVariable, this, i + 1);
			return vars;
		} else {
			OclipsePlugin.logError("Error getting List values."); //$NON-NLS-1$
			return OScriptVariable.NO_VARIABLES;
		}
    }

    /**
     * Set a list entry and update OScriptValuePtr
     * @param index
     * @param valstr
     */
    public void setListEntry(int index, String valstr) {
		try {
			getVM().getRemoteVM().setListValue(this.fKOSValuePtr, index, valstr);
			// After the remote write, the same list pointer is passed to the owning variable's
			// setValue.
			fVariable.setValue(this.fKOSValuePtr);
		} catch (RemoteException e) {
			// Both failure paths show a dialog and log; only a remote failure also checks whether
			// the VM is still alive.
			VMRegistry.getInstance().checkVitality(getVM().getRemoteVM());
			OclipsePlugin.showErrorDialog("Could not set the List value. See the error log for details."); //$NON-NLS-1$
			OclipsePlugin.logError("Could not set the List value.", e); //$NON-NLS-1$
		} catch (DebugException e) {
			OclipsePlugin.showErrorDialog("Could not set the List value. See the error log for details."); //$NON-NLS-1$
			OclipsePlugin.logError("Could not set the List value.", e); //$NON-NLS-1$
		}
    }
}
