/*
 * Represents one local variable of a stack frame in the remote OScript VM, addressed by frame ID
 * and local slot number. setValue asks the VM to assign the expression, then valueUpdated reloads
 * the frame's locals table and refreshes this variable only if the slot still carries the same
 * name.
 */
package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.FrameVariableTable;

import java.rmi.RemoteException;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;

public class LocalVariable extends OScriptVariable {

	protected int fFrameID;
	protected int fLocalNumber;

	public LocalVariable(OScriptDebugTarget target, int frameID, int localNumber, String name, long kosvalue) {
		super(target, name, kosvalue);
		fFrameID= frameID;
		fLocalNumber= localNumber;
		fSupportsValueModification= true;
	}

	@Override
	public void setValue(String expression) throws DebugException {
		try {
			// The expression text is sent as is; the resulting value is read back afterwards by
			// valueUpdated.
			getVM().getRemoteVM().setLocalVariable(fFrameID, fLocalNumber, expression);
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
			FrameVariableTable varTable = getVM().getRemoteVM().getLocals(fFrameID);
			// A name mismatch means the locals table no longer lines up with this variable, so
			// nothing is updated.
			if( !varTable.getVariableName( fLocalNumber ).equals(fName) ) {
				OclipsePlugin.showErrorDialog("Update Variable Value", "Could not update the variable value because the debugger is out of sync with the OScript VM.");
				return;
			}
			internalSetValue(varTable.getVariableValue(fLocalNumber));
			// Marks the change and fires a CONTENT event so views redraw with the new value.
			fHasValueChanged= true;
			fireChangeEvent(DebugEvent.CONTENT);
		} catch(RemoteException e) {
			VMRegistry.getInstance().checkVitality(getVM().getRemoteVM());
			OclipsePlugin.logAndShowError("Could not update the variable value. See the error log for details.", e);
		}
	}

}
