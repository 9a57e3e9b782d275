/*
 * Turns an OTRow value into one editable child variable per field, and writes edited fields back
 * through the remote VM. The parent variable is notified after each successful write.
 */
package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oclipse.vm.VMRegistry;

import java.rmi.RemoteException;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;

/**
 * Value of an OTRow; its children are the row's fields.
 */
public class OTRowValue extends ContainerValue {

	public OTRowValue(OScriptDebugTarget target, long kosValuePtr, OScriptVariable variable) {
		super(target, kosValuePtr, variable);
	}

	@Override
	protected IVariable[] loadVariables() throws DebugException {
		if (fKOSValuePtr == 0)
			return OScriptVariable.NO_VARIABLES;

		// Each entry is a pair of field name and value pointer. Columns are numbered from 1, so
		// entries for "id" and "name" become "[1] id" and "[2] name". A null result is logged and
		// shows no children.
		Object[][] entries = getVM().getOTRowEntries(fKOSValuePtr);
		if (entries != null) {
			OScriptDebugTarget target = getDebugTarget();
			IVariable[] variables = new OScriptVariable[entries.length];
			for (int i = 0; i < entries.length; i++) {
				variables[i] = new OTRowEntryVariable(target, (Long)entries[i][1], fVariable, this, i+1, (String)entries[i][0]);
			}
			return variables;
		}
		else {
			OclipsePlugin.logError("Error getting OTRow entries");
			return OScriptVariable.NO_VARIABLES;				
		}
	}

	/**
	 * The column is the 1-based index given to the entry variable. A remote failure triggers a VM
	 * check, an error dialog and a log entry, and is not rethrown.
	 */
	public void setOTRowEntry(int column, String expression) {
		try {
			getVM().getRemoteVM().setOTRowEntry(fKOSValuePtr, column, expression);
			fVariable.valueUpdated();
		} 
		catch (RemoteException e) {
			VMRegistry.getInstance().checkVitality(getVM().getRemoteVM());			
			OclipsePlugin.showErrorDialog("Could not set the Record field. See the error log for details.");
			OclipsePlugin.logError("Could not set the Record field.", e);	
		}
	}

}
