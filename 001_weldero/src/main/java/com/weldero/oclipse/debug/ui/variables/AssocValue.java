package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.AssocDTO;

import java.rmi.RemoteException;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;

/**
 * Assoc container whose children are fetched from the remote VM in one getAssoc call.
 */
final class AssocValue extends ContainerValue {

    AssocValue(OScriptDebugTarget target, long valuePtr, OScriptVariable variable) {
		super(target, valuePtr, variable);
	}

    @Override
	protected IVariable[] loadVariables() {
		if (fKOSValuePtr == 0) //no value to retrieve variables for... empty assoc array
			return OScriptVariable.NO_VARIABLES;

		AssocDTO assoc = null;
    	try {
    		assoc = getVM().getRemoteVM().getAssoc(fKOSValuePtr);
			// A null result and a remote failure both end with no children.
			if (assoc == null)
				OclipsePlugin.logError("There was an error retrieving the assoc entries."); //$NON-NLS-1$
		} catch (RemoteException e) {
			VMRegistry.getInstance().checkVitality(getProject());
			OclipsePlugin.logError("There was an error retrieving the assoc entries.", e); //$NON-NLS-1$
		}
		if (assoc == null)
			return OScriptVariable.NO_VARIABLES;
		else {
			OScriptDebugTarget target = getDebugTarget();
			// One variable per entry, same order. Index 0 is the always-present undefined entry,
			// so get(0) relies on the remote side returning it.
			AssocEntryVariable[] vars = new AssocEntryVariable[assoc.fEntries.size()];

			// The first entry is always undefined value, remote side always returns it
			// We give it <Undefined> name and the actual pointer of value set to hold undef
			// this is a bit inconsistent, but works so long as we only use it for displaying
			AssocDTO.AssocEntry current = assoc.fEntries.get(0);
			vars[0] = new AssocEntryVariable(target, fVariable, this, current.fKeyPtr, "<Undefined>", current.fValuePtr); //$NON-NLS-1$

			for (int i = 1; i < assoc.fEntries.size(); i++) {
				current = assoc.fEntries.get(i);
				vars[i] = new AssocEntryVariable(target, fVariable, this, current.fKeyPtr, current.fKeyDisplayString, current.fValuePtr);
			}
			return vars;
		}
    }

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IValue#hasVariables()
	 */
	@Override
	public boolean hasVariables() throws DebugException {
		// We return true even if the assoc is empty because there's the undefined element
		// which is always there, but can do nothing with it
		return true;
	}

    /**
	 * Add an Assoc item to this assoc array.
	 * @param key
	 * @param val the string representation of the value will be generated in remote VM
	 */
	public void addAssocItem(long key, String val) {
		// A zero pointer means there is no assoc, and the call does nothing.
		if (fKOSValuePtr != 0){
			try {
				// The same call overwrites the value when the key already exists, which is how
				// entry edits are applied.
				getVM().getRemoteVM().addAssocItem(fKOSValuePtr, key, val);
				// Mark this variable as changed due to some other changes
				fVariable.valueUpdated();
			} catch(RemoteException e) {
				// The error is shown and logged. Nothing is thrown to the caller.
				VMRegistry.getInstance().checkVitality(getProject());
				OclipsePlugin.showErrorDialog("Could not set the Assoc value. See the error log for details."); //$NON-NLS-1$
				OclipsePlugin.logError("Could not set the Assoc value.", e); //$NON-NLS-1$
			}
		}
	}
}
