/*
 * Represents one argument of a stack frame in the remote OScript VM, addressed by frame ID and
 * argument position. setValue sends the new expression to the VM, then valueUpdated reads the
 * frame's argument table back to refresh the shown value. Remote failures trigger a VM vitality
 * check and an error message.
 */
package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.FrameVariableTable;

import java.rmi.RemoteException;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;

public class ArgumentVariable extends OScriptVariable {

	private int fFrameID;
	private int fArgumentNumber;

	public ArgumentVariable(OScriptDebugTarget target, int frameID, int argumentNumber, String name, long kosvalue) {
		super(target, name, kosvalue);
		fFrameID= frameID;
		fArgumentNumber= argumentNumber;
		// Arguments can be edited from the debugger.
		fSupportsValueModification= true;
	}

	@Override
	public void setValue(String expression) throws DebugException {
		try {
			getVM().getRemoteVM().setArgument(fFrameID, fArgumentNumber, expression);
			valueUpdated();
		} catch(RemoteException e) {
			VMRegistry.getInstance().checkVitality(getVM().getRemoteVM());
			OclipsePlugin.logAndShowError("Could not set the variable value. See the error log for details.", e);
		}
	}

	/**
	 * Updates the variable value from a remote call on the server
	 */
	@Override
	public void valueUpdated() {
		try {
			FrameVariableTable argTable = getVM().getRemoteVM().getArgs(fFrameID);
			// If the slot at this position now holds a different name, e.g. this variable is a but
			// the table says b, the value is left unchanged and a dialog is shown instead.
			if( !argTable.getVariableName(fArgumentNumber).equals(fName) ) {
				OclipsePlugin.showErrorDialog("Update Variable Value", "Could not update the variable value because the debugger is out of sync with the OScript VM.");
				return;
			}
			internalSetValue(argTable.getVariableValue(fArgumentNumber));
			fHasValueChanged= true;
			fireChangeEvent(DebugEvent.CONTENT);
		} catch(RemoteException e) {
			VMRegistry.getInstance().checkVitality(getVM().getRemoteVM());
			OclipsePlugin.logAndShowError("Could not update the variable value. See the error log for details.", e);
		}
	}

}
