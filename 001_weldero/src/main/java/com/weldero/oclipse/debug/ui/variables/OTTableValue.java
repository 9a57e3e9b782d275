/*
 * Shows an OTTable value as one editable child variable per row, and writes edited rows back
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
 * Value of an OTTable (RecArray); its children are the table's rows.
 */
final class OTTableValue extends ContainerValue {	
	public OTTableValue(OScriptDebugTarget target, long kosValuePtr, OScriptVariable variable) {
		super(target, kosValuePtr, variable);
	}

	@Override 
	protected IVariable[] loadVariables() throws DebugException {
		if (fKOSValuePtr == 0)
			return OScriptVariable.NO_VARIABLES;

		// Returns one pointer per row. Rows become "[1]", "[2]" and so on, and that same 1-based
		// position is later passed to setOTTableRow. A null result is logged and shows no
		// children.
		long[] rows = getVM().getOTTableRows(fKOSValuePtr);
		if (rows != null) {
			OScriptDebugTarget target = getDebugTarget();
			IVariable[] variables = new IVariable[rows.length];
			for (int i = 0; i < rows.length; i++) {
				variables[i] = new OTTableEntryVariable(target, fVariable, this, i+1, rows[i]);
			}
			return variables;
		}
		else {
			OclipsePlugin.logError("Error getting OTTable rows");
			return OScriptVariable.NO_VARIABLES;				
		}
	}

	/**
	 * A remote failure triggers a VM check, an error dialog and a log entry, and is not rethrown.
	 */
	public void setRecord(int position, String expression) {
		try {
			getVM().getRemoteVM().setOTTableRow(fKOSValuePtr, position, expression);
			fVariable.valueUpdated();
		} 
		catch (RemoteException e) {
			VMRegistry.getInstance().checkVitality(getVM().getRemoteVM());			
			OclipsePlugin.showErrorDialog("Could not update the RecArray. See the error log for details.");
			OclipsePlugin.logError("Could not update the RecArray.", e);	
		}
	}

}
