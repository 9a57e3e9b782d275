/*
 * A feature of type SCRIPT whose value is source text held in the VM. getValue fetches the source
 * remotely each time, using the parent object's ID and the feature name. setValue pushes new
 * source and then reloads featureDTO from the VM. The parent must be an OSpaceObject, because both
 * methods cast to it.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.ModelInformationUnavailableExeption;
import com.weldero.oclipse.model.oscript.ValueType;
import com.weldero.oclipse.vm.NoVMException;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.FeatureDTO;
import com.weldero.oscript.ObjectID;

import java.rmi.RemoteException;

/**
 * Implementation of IScriptFeature for OScript features of type SCRIPT.
 * 
 * 
 */
public class ScriptFeature extends Feature implements IScriptFeature {

	public ScriptFeature(IOSpaceObject parent, FeatureDTO featureDTO) {
		super(parent, featureDTO);
	}

	@Override
	public ValueType getValueType() {
		return ValueType.SCRIPT;
	}

	@Override
	// overriding because Script Features will need to go across RMI to get the
	// source
	public String getValue() {
		String scriptSource = null;

		// An undefined feature returns null without any remote call.
		if (isDefined()) {
			try {
				ObjectID objectID = ((OSpaceObject) parent).getID();
				scriptSource = getAndValidateVM().getScriptSource(objectID.getID(), name);
			} catch (NoVMException ex) {
				throw new ModelInformationUnavailableExeption(String.format("Error retrieving script source: '%s'", ex.getMessage()), ex);
			} catch (RemoteException ex) {
				VMRegistry.getInstance().checkVitality(getOScriptServer().getEclipseProject());
				// When the RemoteException wraps a cause, the cause's message is shown instead of
				// the RMI wrapper's message.
				throw new ModelInformationUnavailableExeption(String.format("Error retrieving script source: '%s'", ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()), ex);
			}
		}
		return scriptSource;
	}

	@Override
	public void setValue(String scriptContents) {
		ObjectID objectID = ((OSpaceObject) parent).getID();
		if (scriptContents == null) {
			// Null contents go to the inherited setter instead of the VM's script store.
			super.setValue(scriptContents);
		} else {
			try {
				// The source is saved first so that the following getFeature reload reflects the
				// saved state in the local featureDTO.
				getVM().setScriptSource(objectID.getID(), name, scriptContents);

				// Refresh the FeatureDTO from the VM after saving.
				featureDTO = getVM().getFeature(objectID.getID(), name);
			} catch (RemoteException ex) {
				VMRegistry.getInstance().checkVitality(getOScriptServer().getEclipseProject());
				// The message names the feature, for example "Error saving 'Execute'".
				throw new ModelInformationUnavailableExeption(new StringBuilder("Error saving '").append(name).append("'").toString(), ex);
			}
		}
	}
}
