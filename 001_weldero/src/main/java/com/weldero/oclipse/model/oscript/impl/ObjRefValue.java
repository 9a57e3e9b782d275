/*
 * Exposes the features of an objref value as child variables, sorted by name. A fresh name and
 * pointer list is fetched from the VM on every call. A failure or a null result is logged and
 * gives an empty list.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptVariable;
import com.weldero.oclipse.vm.VMRegistry;

import java.rmi.RemoteException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Encapsulation of an objref value. Its features are returned sorted by name.
 * 
 */
public final class ObjRefValue extends ContainerValue {

	public ObjRefValue(OScriptServer server, long kosValuePtr, OScriptVariable variable) {
		super(server, kosValuePtr, variable);
	}

	@Override
	public List<IOScriptVariable> getChildren() {

		// Keys are ordered by a US-locale Collator rather than plain String comparison, so
		// ordering follows locale collation rules.
		SortedMap<String, OScriptVariable> variables = new TreeMap<String, OScriptVariable>(Collator.getInstance(Locale.US));

		List<IOScriptVariable> children = new ArrayList<IOScriptVariable>();
		Object[][] features = null;

		try {
			features = getVM().getObjRefFeatures(getValuePtr());
			if (features == null) {
				OclipsePlugin.logError("Error getting ObjRef features");
			}
		} catch (RemoteException e) {
			VMRegistry.getInstance().checkVitality(server.getEclipseProject());
			OclipsePlugin.logError("Error getting ObjRef features", e);
		}

		if (features != null) {
			String name;

			for (Object[] feature : features) {
				name = (String) feature[0];
				OScriptVariable variable = new ChildVariable(server, name, (Long) feature[1], getVariable());
				// put replaces an earlier entry under an equal key, so duplicate feature names
				// keep only the last one.
				variables.put(name, variable);
			}
			// The values come out in sorted key order.
			children.addAll(variables.values());
		}

		return children;
	}
	
	@Override
	public boolean hasChildren() {
		// Always true without asking the VM, so expansion is always offered even if getChildren
		// later returns an empty list.
		return true;
	}
}
