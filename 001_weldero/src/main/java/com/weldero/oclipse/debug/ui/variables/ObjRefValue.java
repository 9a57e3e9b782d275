/*
 * Shows the members of a remote object reference as child variables and writes edits back to it.
 * loadVariables asks the VM for the object's feature pairs, wraps each in an ObjectChildVariable
 * that points back to this value, and orders them. Editing such a child calls setItem, which
 * builds temporary remote values, stores them with a dot-put, frees them and tells the owning
 * variable to refresh.
 */
package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oclipse.vm.VMRegistry;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;

final class ObjRefValue extends ContainerValue {

	public ObjRefValue(OScriptDebugTarget target, long kosValuePtr, OScriptVariable var) {
		super(target, kosValuePtr, var);
	}

	@Override
	protected IVariable[] loadVariables() throws DebugException {
		// A zero pointer has no remote object to query, so no VM call is made.
		if (fKOSValuePtr == 0L)
			return OScriptVariable.NO_VARIABLES;
		
		Object[][] objrefFeatures = getVM().getObjRefFeatures(fKOSValuePtr);
		if (objrefFeatures != null) {
			List<Object> vars = new ArrayList<Object>();
			String key = null;
			SortedMap<String, OScriptVariable> functions = new TreeMap<String, OScriptVariable>();
			
			OScriptDebugTarget dbgt = getDebugTarget();
			SortedMap<String, OScriptVariable> values = new TreeMap<String, OScriptVariable>();
			ObjectChildVariable var;
			// Each row is a name and a value pointer. Plain values and script values go to
			// separate maps, so plain ones are listed first, each group in name order, and a
			// repeated name keeps only its last entry.
			for (int i=0; i < objrefFeatures.length; i++) {
				key = ((String) objrefFeatures[i][0]);
				var = new ObjectChildVariable(dbgt, key, (Long) objrefFeatures[i][1], fVariable, this);
				// NOTE: Since we are dealing with strings, only do a lexical sort
				if (var.getValue() instanceof ScriptValue) {
					functions.put(key, var);
				} else {
					values.put(key, var);
				}
			}
			vars.addAll(values.values());
			vars.addAll(functions.values());
			return vars.toArray(new OScriptVariable[vars.size()]);
		} else {
			OclipsePlugin.logError("Error getting ObjRef features");
			return OScriptVariable.NO_VARIABLES;
		}
		
	}

	@Override
	public boolean hasVariables() throws DebugException {
		return true;
	}

	public void setItem(String key, String stringValue) {
		try {
			// The key becomes a quoted string literal with inner quotes doubled, so it's turns
			// into 'it''s'.
			long keyPtr = getVM().getRemoteVM().stringToValue("'" + key.replace("'", "''") + "'");
			long objPtr = getVM().getRemoteVM().stringToValue(stringValue);
			int status = getVM().getRemoteVM().dotValuePut(fKOSValuePtr, keyPtr, objPtr);
			getVM().getRemoteVM().deleteValues(new long[] {keyPtr, objPtr});
			if (status == 0) {
				OclipsePlugin.log("Success");
				fVariable.valueUpdated();
			} else {
				OclipsePlugin.logError("Failed to update ObjRef value. Returned status: " + status);
			}
		} catch (RemoteException ex) {
			VMRegistry.getInstance().checkVitality(getProject());
			OclipsePlugin.showErrorDialog("Could not set the ObjRef child value. See the error log for details.");
			OclipsePlugin.logError("Could not set the ObjRef child value.", ex);
		}
	}
	
}
