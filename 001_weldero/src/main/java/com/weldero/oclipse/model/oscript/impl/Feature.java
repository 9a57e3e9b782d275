package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.FeatureType;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptVariable;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ModelInformationUnavailableExeption;
import com.weldero.oclipse.model.oscript.ValueType;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.FeatureDTO;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.ObjectID;

import java.rmi.RemoteException;

/**
 * 
 * Represents OScript Features.
 * Intended to be a 1:1 mapping of sorts (with a few additional methods 
 * of course from OScriptElement, which is an abstract top level implementation
 * class of IOScriptElement). 
 *
 */
public class Feature extends OScriptElement implements IFeature {
	
	/**
	 * Not final: getValue and setValue replace it with a fresh copy from the VM, and
	 * getOwningObject writes the resolved owner id into it.
	 */
	protected FeatureDTO featureDTO;
	
	/**
	 * Constructor that will be used by objects when populating the object chain.
	 * Performs no population of children.
	 * @param parent
	 * @param featureDTO
	 */
	public Feature(IOSpaceObject parent, FeatureDTO featureDTO) {
		
		// The server is not set here, so getOScriptServer delegates to the parent.
		this.parent = parent;
		this.name = featureDTO.fName;
		this.featureDTO = featureDTO;
	}

	/**
	 * Retrieves the special OScript variable
	 * that points to this feature object.
	 * 
	 * This is used for for retrieving 
	 * features values for display.
	 * 
	 * @return	an IOScriptVariable whose value points to the feature 
	 */
	public IOScriptVariable getVariable() {
		IOScriptVariable retval = null;
		//Get the object who contains this feature
		ObjectID objectID = ((OSpaceObject)parent).getID();
		try {
			IOScriptVM vm = getVM();
			// A missing VM is reported with the same exception as a remote failure.
			if (vm == null) {
				throw new ModelInformationUnavailableExeption("Unable to get oscript variable.",null);
			}
			long kosValueptr = getVM().getFeatureValue(objectID.getID(), name);
			retval = new OScriptVariable((OScriptServer)getOScriptServer(), name, kosValueptr);
		} catch (RemoteException e) {
			VMRegistry.getInstance().checkVitality(getOScriptServer().getEclipseProject());
			throw new ModelInformationUnavailableExeption("Unable to get oscript variable.",e);
		}
		return retval;
	}
	
	/**
	 * Returns the OScript object that defines this feature. 
	 * 
	 * @return	an IOSpaceObject representing the object that defines this feature in OScript
	 */
	public IOSpaceObject getDefiningObject() {
		//Get the object who's ancestor defines this feature
		IOSpaceObject definingObject = getOScriptServer().getOSpaceObject(
				new ObjectID(featureDTO.fDefiningObjectID));
		return definingObject;
	}
	
	/**
	 * Returns the OScript object that owns this feature.
	 * @return	an IOSpaceObject representing the object that owns this feature in OScript 
	 * @throws IllegalStateException if no owner object can be determined
	 */
	public IOSpaceObject getOwningObject() {
		
		//Traverse feature defining objects first
		if (featureDTO.fOwningObjectID == 1L) {
			//We want to traverse "down" the hierarchy here and find the first whose feature is not abstract
			if (this.getFeatureType() == FeatureType.New || this.getFeatureType() == FeatureType.Overridden) {
				//Easy; just set the owner as the parent of this object
				featureDTO.fOwningObjectID = this.getParentObject().getID().getID();
			} else {
				// An owner id of 1 means the owner is unresolved. For feature types other than New
				// and Overridden, walk up the inherited parents to the first one holding this
				// feature as New or Overridden.
				IOSpaceObject currentObject = this.getParentObject().getInheritedParent();
				IFeature currentFeature;
				while (currentObject != null) {
					currentFeature = currentObject.getFeature(this.name);
					// An ancestor without the feature ends the walk. The id stays 1, and the check
					// below throws.
					if (currentFeature == null) { //No owner found along the chain
						currentObject = null;
						break;
					}
					if (currentFeature.getFeatureType() == FeatureType.New || 
							currentFeature.getFeatureType() == FeatureType.Overridden) {
						//We're done
						break;
					}
					currentObject = currentObject.getInheritedParent();
				}
				//Set the owner as this not abstract version of the object
				if (currentObject != null) {
					// Cached in the DTO so later calls skip the walk. getValue or setValue may
					// replace the DTO and bring back the unresolved id.
					featureDTO.fOwningObjectID = currentObject.getID().getID();
				}
			}
		} 
		// Still 1 after resolution means no owner exists anywhere along the chain.
		if (featureDTO.fOwningObjectID == 1L) {
			throw new IllegalStateException("The feature has no owner object: " + this.featureDTO);
		}
		IOSpaceObject owningObject = getOScriptServer().getOSpaceObject(
				new ObjectID(this.featureDTO.fOwningObjectID));
		return owningObject;
	}

	/**
	 * Returns the OScript object that would be its parent. 
	 * @return	an IOSpaceObject representing the object that contains this feature in OScript 
	 */
	public IOSpaceObject getParentObject() {
		return (IOSpaceObject)parent;
	}

	/**
	 * Returns the type of this feature: New, Dynamic, Overridden, or Inherited.
	 * 
	 * @return <code>FeatureType</code> of this <code>Feature</code>.
	 */
	public FeatureType getFeatureType() {
		return FeatureType.valueOf(featureDTO.fFeatureType);
	}

	/**
	 * Returns the OScript value type of this feature. For instance: Object, Real, String, etc. 
	 */
	public ValueType getValueType() {
		// A value type id that ValueType does not know maps to UNDEFINED.
		return ValueType.valueOf(featureDTO.fValueType);
	}
	
	/**
	 * Returns true if this feature is specified by the object that defines this feature. 
	 * If the value for this feature is asked for it will be retrieved from the defining 
	 * object. If it is not specified, then asking for the value of this feature will 
	 * result in Nil.
	 * 
	 * @return	true if this feature is specified, false otherwise 
	 */
	public boolean isSpecified() {
		return featureDTO.fIsSpecified;
	}

	/**
	 * Returns true if this feature is defined. That is to say that it is explicitly
	 * defined
	 * somewhere in the object hierarchy. If it is not defined then it is autodefined
	 * to the object that specified it and that objects type. 
	 * 
	 * @return	true if this feature is defined, false otherwise 
	 */
	public boolean isDefined() {
		return featureDTO.fIsDefined;
	}
	
	/**
	 * Returns true if this feature is a System feature.
	 * 
	 * @return true if this is an OScript System feature; returns false otherwise.
	 */
	public boolean isSystem() {
		// Only these four names count as system features, and the comparison is case-sensitive.
		boolean isSystem = false;
		if (name.equals("OSName") || 
				name.equals("OSParent") || 
				name.equals("OSCreateDate") || 
				name.equals("OSModDate")) {
			isSystem = true;
		}
		return isSystem;
	}
	
	/**
	 * Returns the value of this OScript feature as
	 * a string.
	 * 
	 * @return The value of this OScript feature as
	 * a string.
	 * @throws ModelInformationUnavailableExeption 
	 * Thrown if the feature value could not be retrieved.
	 */
	public String getValue() {
		// Only defined features are refetched. Otherwise the cached fValue is returned as it
		// stands, and it may be null.
		if (isDefined()) {
			try {
				FeatureDTO feature = null;
				ObjectID objectID = ((OSpaceObject)parent).getID();
				feature = getVM().getFeature(objectID.getID(), name);
				//Reset the feature
				if (feature != null) {
					this.featureDTO = feature;
				}
			} catch (RemoteException ex) {
				VMRegistry.getInstance().checkVitality(parent.getOScriptServer().getEclipseProject());
				throw new ModelInformationUnavailableExeption("Unable to retrieve the feature value",ex);
			}
		}
		return featureDTO.fValue;
	}

	public String getDisplayString() {
		// A null value gives an empty string without calling the VM.
		String retval = "";
		String value = getValue();
		if (value != null) {
			try {
				retval = getVM().displayString(value);
			} catch (RemoteException e) {
				VMRegistry.getInstance().checkVitality(getOScriptServer().getEclipseProject());
				throw new ModelInformationUnavailableExeption("Unable to retrieve the feature's display string",e);
			}
		}
		return retval;
	}


/**
 * 
 * @return	an external representation of this element. 
 */
	public String getExportValue() {
		String retval = "";
		// Undefined features export as an empty string.
		if (isDefined()) {
			try {
				ObjectID objectID = ((OSpaceObject)parent).getID();
				retval = getVM().exportFeatureValue(objectID.getID(), name);
			} catch (RemoteException ex) {
				VMRegistry.getInstance().checkVitality(getVM());
				throw new ModelInformationUnavailableExeption("Unable to retrieve the feature value",ex);
			}
		}
		return retval;
	}

	/**
	 * Sets the value of this OScript feature. 
	 * 
	 * @throws ModelInformationUnavailableExeption 
	 * Thrown if the feature value could not be set.
	 */
	public void setValue(String value) {
		int retval = 0;
		ObjectID objectID = ((OSpaceObject)parent).getID();
		// A null value is sent to the VM as "?".
		if (value == null) {
			value = "?";
		}
		try {
			retval = getVM().setFeature(objectID.getID(), name, value);
			// Only a return of 0 counts as success and refreshes the DTO. Any other code is shown
			// to the user instead of thrown, and the DTO keeps its old value.
			if (retval == 0) {
				this.featureDTO = getVM().getFeature(objectID.getID(),name);
				
			} else {
				OclipsePlugin.logAndShowError("Unable to update " + name + "'s value");
			}
		} catch (RemoteException ex) {
			VMRegistry.getInstance().checkVitality(getVM());
			throw new ModelInformationUnavailableExeption("Unable to update " + name + "'s value", ex);
		}
	}

	/**
	 * Equal when the owning object id and the name match; the parent is ignored. Resolving the
	 * owner in getOwningObject changes the id, and with it equals and hashCode.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Feature) {
			Feature feat = (Feature)obj;
			return feat.featureDTO.fOwningObjectID == this.featureDTO.fOwningObjectID &&
				feat.featureDTO.fName.equals(this.featureDTO.fName);
			
		} else {
			return false;
		}
	}
	
	public int hashCode() {
		// The long id is truncated to int before the XOR, which still agrees with equals.
		return (int)featureDTO.fOwningObjectID ^ featureDTO.fName.hashCode();
	}
	public String toString() {

		return featureDTO.toString();
	} 
	
	@Override
	public String getPathPrefix() {
		// The prefix getPath puts at the front of a feature path.
		return "F";
	  }
 	
}
