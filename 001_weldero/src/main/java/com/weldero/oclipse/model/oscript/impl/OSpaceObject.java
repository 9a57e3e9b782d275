/*
 * Represents one object in an ospace of the VM reached through the server, built from a DTO
 * snapshot that holds its ID, name, parent ID and temp and orphan flags. Children, features and
 * single features are fetched over RMI on every call, and the element factory turns the returned
 * DTOs into model elements. Root and orphan objects sit directly under their ospace, and orphans
 * also resolve an inherited parent from the DTO's parent ID. Remote failures trigger a VM vitality
 * check and are rethrown, as unchecked ModelInformationUnavailableExeption for queries and
 * OclipseCoreException for changes. Equality and hashing use the object ID only.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.IHLogger;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ModelInformationUnavailableExeption;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.vm.NoVMException;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.FeatureDTO;
import com.weldero.oscript.OSpaceObjectDTO;
import com.weldero.oscript.ObjectID;
import com.weldero.oscript.export.ExportUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;

/**
 * Encapsulation of ospace objects.
 * 
 * 
 */
public class OSpaceObject extends OScriptElement implements IOSpaceObject {
	private static final IHLogger log = HLogger.getLogger();
	/**
	 * Local snapshot of the VM's data. Within this class only setName writes to it, so the other
	 * fields keep their values from construction time.
	 */
	protected OSpaceObjectDTO ospaceObjectDTO;
	protected OScriptServer server;
	private ObjectID objectID;

	public OSpaceObject(OScriptServer server, OSpaceObjectDTO ospaceObjectDTO) {
		super();
		this.server = server;
		this.ospaceObjectDTO = ospaceObjectDTO;
		// The ID is wrapped once here, and equals and hashCode depend on it.
		objectID = new ObjectID(ospaceObjectDTO.fObjectID);
	}

	@Override
	public ObjectID getID() {
		return objectID;
	}

	@Override
	public boolean isTemp() {
		return ospaceObjectDTO.fTemp;
	}

	@Override
	public boolean isOrphan() {
		return ospaceObjectDTO.fOrphan;
	}

	@Override
	public boolean hasOrphans() {
		// Builds the full orphan list by scanning the orphans of every ospace on the server, just
		// to test whether it is empty.
		return getOrphans().size() > 0;
	}

	@Override
	public List<IOSpaceObject> getChildObjects() {
		List<IOSpaceObject> retval = new ArrayList<IOSpaceObject>();
		try {
			// Each call asks the VM again. A null array means no children and yields an empty
			// list.
			OSpaceObjectDTO[] children = getAndValidateVM().listChildren(getID().getID());
			if (children == null) {
				return retval;
			}
			for (OSpaceObjectDTO child : children) {
				retval.add(getElementFactory().getOSpaceObject(server, child));
			}
		} catch (NoVMException ex) {
			// The method declares no checked exceptions, so both failures are rethrown as the
			// unchecked ModelInformationUnavailableExeption.
			throw new ModelInformationUnavailableExeption("Unable to retrieve the children of this ospace object", ex);
		} catch (RemoteException ex) {
			VMRegistry.getInstance().checkVitality(server.getEclipseProject());
			throw new ModelInformationUnavailableExeption("Unable to retrieve the children of this ospace object", ex);
		}

		return retval;
	}

	@Override
	public List<IOSpaceObject> getOrphans() {
		List<IOSpaceObject> orphans = new ArrayList<IOSpaceObject>();
		// Orphans are not listed under their parent, so every ospace's orphans are matched by
		// inherited parent, compared by object ID through equals.
		for (IOSpace ospace : getOScriptServer().getOSpaces()) {
			for (IOSpaceObject orphan : ospace.getOrphans()) {
				IOSpaceObject parent = orphan.getInheritedParent();
				if ((parent != null) && parent.equals(this)) {
					orphans.add(orphan);
				}
			}
		}
		return orphans;
	}

	@Override
	public boolean isRootObject() {
		// A parent ID of 0 marks a root object.
		if (ospaceObjectDTO.fParentID == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For orphans this is the parent recorded in the DTO; otherwise it is the
	 * regular parent, or null for root objects.
	 */
	// TODO: should we cache this?
	@Override
	public IOSpaceObject getInheritedParent() {
		IOSpaceObject inheritedParent = null;
		if (isOrphan()) {
			try {
				// For an orphan the DTO's parent ID names the inherited parent, which getParent
				// does not use for orphans. The factory's CoreException is rewrapped as unchecked.
				inheritedParent = getElementFactory().getOSpaceObject(server, new ObjectID(ospaceObjectDTO.fParentID));
			} catch (CoreException ex) {
				throw new ModelInformationUnavailableExeption("Unable to retrieve the inherited parent", ex);
			}
		} else if (!isRootObject()) {
			// For a non-orphan, non-root object the inherited parent is the same object that
			// getParent resolves.
			inheritedParent = (IOSpaceObject) getParent();
		}
		return inheritedParent;
	}

	@Override
	public String getName() {
		// Temp objects are named by their object ID string instead of the DTO name.
		return isTemp() ? objectID.toString() : ospaceObjectDTO.fName;
	};

	@Override
	// TODO: should we cache this?
	public IOScriptElement getParent() {
		IOScriptElement parent = null;
		// Roots and orphans are both placed directly under their ospace, so an orphan's position
		// in the tree differs from its inherited parent.
		if (isRootObject() || isOrphan()) {
			parent = getOSpace();
		} else {
			try {
				parent = getElementFactory().getOSpaceObject(server, new ObjectID(ospaceObjectDTO.fParentID));
			} catch (CoreException e) {
				throw new ModelInformationUnavailableExeption("Unable to retrieve the parent object", e);
			}
		}
		return parent;
	}

	@Override
	public List<IOScriptElement> getChildren() {
		List<IOScriptElement> allChildren = new ArrayList<IOScriptElement>();
		// Child objects come first and features follow, which costs two remote calls.
		log.debug("Get children (child objects and features) of '%s'.", new Object[] { getPath() });
		allChildren.addAll(getChildObjects());
		allChildren.addAll(getFeatures());
		return allChildren;
	}

	@Override
	public List<IOScriptElement> getPackageChildren() {
		List<IOScriptElement> children = new ArrayList<IOScriptElement>();

		// Package children are only the features; child objects are left out.
		children.addAll(getFeatures());
		return children;
	}

	@Override
	public IOSpaceObject getChildObject(String objectName) {
		IOSpaceObject child = null;
		// Walks getChildren, which also fetches features remotely. The first object whose name
		// matches exactly wins, and null is returned when none matches.
		for (IOScriptElement element : getChildren()) {
			if ((element instanceof IOSpaceObject) && element.getName().equals(objectName)) {
				child = (IOSpaceObject) element;
				break;
			}
		}
		return child;
	}

	/**
	 * Get the immediate features of this object. Does not return
	 * non-overridden, inherited features.
	 */
	// TODO: should we cache this?
	@Override
	public List<IFeature> getFeatures() {
		return getFeatures(new FeatureFilter(false));
	};

	// TODO: should we cache this at a per-filter level?
	@Override
	public List<IFeature> getFeatures(FeatureFilter filter) {
		FeatureDTO[] featuresDTO = null;
		List<IFeature> features = new ArrayList<IFeature>();

		try {
			// The filter decides whether inherited features are included and which value type is
			// wanted, and both are passed to the VM.
			featuresDTO = getAndValidateVM().listFeatures(getID().getID(), filter.wantInheritedFeatures(),
					filter.getValueType().getValue());
			// The ID is logged as eight hex digits, for example 42 becomes 0x0000002A.
			log.debug("Features in %s (0x%08X)", new Object[] { getPath(), Long.valueOf(getID().getID()) });
			for (FeatureDTO dto : featuresDTO) {
				IFeature f = getElementFactory().getFeature(this, dto);
				log.debug("\tFeature %s", new Object[] { f.getPath() });
				features.add(f);
			}
		} catch (NoVMException ex) {
			throw new ModelInformationUnavailableExeption("Unable to retrieve the features of this ospace object", ex);
		} catch (RemoteException ex) {
			VMRegistry.getInstance().checkVitality(server.getEclipseProject());
			throw new ModelInformationUnavailableExeption("Unable to retrieve the features of this ospace object", ex);
		}
		return features;
	};

	@Override
	public IFeature getFeature(String featureName) {
		IFeature feature = null;

		try {
			// A null DTO leaves feature null, so callers get null for an unknown name.
			FeatureDTO featureDTO = getAndValidateVM().getFeature(getID().getID(), featureName);
			// the FDTO may be null here if the feature name does not reference
			// a
			// real feature.
			if (featureDTO != null) {
				feature = getElementFactory().getFeature(this, featureDTO);
			}

		} catch (NoVMException ex) {
			throw new ModelInformationUnavailableExeption("Unable to retrieve the feature of this ospace object", ex);
		} catch (RemoteException ex) {
			VMRegistry.getInstance().checkVitality(server.getEclipseProject());
			throw new ModelInformationUnavailableExeption("Unable to retrieve the feature of this ospace object", ex);
		}
		return feature;
	}

	@Override
	public boolean renameFeature(String featureName, String newFeatureName) throws CoreException {
		boolean retval;
		try {
			// Returns the VM's result unchanged. A remote failure becomes the checked
			// OclipseCoreException declared by the method.
			retval = getAndValidateVM().renameFeature(getID().getID(), featureName, newFeatureName);
		} catch (RemoteException e) {
			VMRegistry.getInstance().checkVitality(server.getEclipseProject());
			throw new OclipseCoreException(e);
		}
		return retval;
	}

	@Override
	public void setName(String name) throws CoreException {
		try {
			getAndValidateVM().renameObject(getID().getID(), name);
			// The cached name is updated only after the remote rename succeeds, so a failure
			// leaves the local name unchanged.
			ospaceObjectDTO.fName = name;
		} catch (RemoteException e) {
			VMRegistry.getInstance().checkVitality(server.getEclipseProject());
			throw new OclipseCoreException(e);
		}
	}

	@Override
	public boolean hasChildren() {
		// Short-circuits: features are queried only when there are no child objects.
		return !getChildObjects().isEmpty() || !getFeatures().isEmpty();
	}

	@Override
	public boolean hasPackageChildren() {
		return !getFeatures().isEmpty();
	}

	@Override
	public boolean hasInheritedFeatures() {
		return !getInheritedFeatures().isEmpty();
	}

	/**
	 * Get the inherited values for all features. Does not return overridden,
	 * non-inherited features.
	 */
	// TODO: should we cache this at a per-filter level?
	@Override
	public List<IFeature> getInheritedFeatures() {
		return getFeatures(new FeatureFilter(true));
	}

	@Override
	public IOScriptServer getOScriptServer() {
		return server;
	}

	@Override
	public IOSpace getOSpace() {
		// The ospace is looked up by the ospace part of the object ID.
		return getOScriptServer().getOSpace(getID().getOSpaceID());
	};

	/**
	 * Returns the path of this Object, built from the path prefix, its parent's
	 * path and its ID.
	 */
	@Override
	public String getPath() {
		String path;
		// Drops everything before the first '/' of the parent's path and then adds the "OB" prefix
		// and this ID. For example, parent path "OS/5" becomes "/5", giving "OB/5/<id>". A missing
		// parent gives "OB//<id>".
		IOScriptElement parent = getParent();
		if (null == parent) {
			HLogger.getLogger().error("parent is null for ospaceObject %s", new Object[] { getName() });
			path = "/";
		} else {
			path = parent.getPath();
		}

		int index = path.indexOf('/');
		path = path.substring(index);
		return getPathPrefix() + path + "/" + getID();
	};

	// returns the displayable path of this object
	// the boolean displays how to handle orphans (whether to show the inherited
	// path or real path)
	@Override
	public String getDisplayPath(boolean showInheritance) {
		String path = "";
		// if true path is asked for, use the inherited path
		if (showInheritance && isOrphan()) {
			// When inheritance is shown, an orphan's display path is built under its inherited
			// parent, recursively.
			path = getInheritedParent().getDisplayPath(showInheritance) + "/";
		}
		// use the parentID
		else {
			IOScriptElement parent = getParent();
			if (parent != null) {
				path = getParent().getDisplayPath(showInheritance) + "/";
			} else {
				// With no parent the display path is just the name, and a warning is logged.
				OclipsePlugin.logWarning("bad parent for " + this.toString());
			}
		}

		return path + getName();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Classes are compared exactly, so a subclass instance with the same ID is not equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		OSpaceObject other = (OSpaceObject) obj;
		if (!objectID.equals(other.getID())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return objectID.hashCode();
	}

	@Override
	public String toString() {
		// Prefers the fully qualified name from the ospace, otherwise uses "name=[id]".
		if (getFullyQualifiedName() != null) {
			return getFullyQualifiedName().toString();
		}
		return getName() + "=[" + getID() + "]";
	}

	@Override
	public String getPathPrefix() {
		return "OB";
	}

	@Override
	public ObjectName getFullyQualifiedName() {
		// Returns null when the ospace for this ID is not found.
		IOSpace ospace = getOSpace();
		if (ospace != null) {
			return ospace.getFullyQualifiedObjectName(this);
		}

		return null;
	}

	@Override
	public void setFullyQualifiedName(ObjectName name) {
		IOSpace ospace = getOSpace();
		ospace.setObjectName(this, name);
	}

	@Override
	public String getSourceFileNameBase() {
		// The name with invalid DOS filename characters replaced is used as the base for source
		// file names.
		return ExportUtils.replaceInvalidDosCharacters(getName());
	}

	@Override
	public IOScriptPackage getPackage() {
		IOSpace ospace = getOSpace();
		IOScriptPackage pkg = ospace.getPackageForObject(this);
		return pkg;
	}

	// newTemp creates a temp object based on this object and it is the caller's
	// responsibility to destroy it when finished.
	@Override
	public IOSpaceObject newTemp() throws CoreException {
		IOSpaceObject tempObject;

		try {
			// The temp object is built directly from the returned DTO rather than through the
			// element factory. The caller must delete it when done.
			OSpaceObjectDTO tempObjectDTO = getVM().OSNewTemp(objectID.getID());
			tempObject = new OSpaceObject(server, tempObjectDTO);
		} catch (RemoteException e) {
			VMRegistry.getInstance().checkVitality(server.getEclipseProject());
			throw new OclipseCoreException("Error creating temp object.", e);
		}
		return tempObject;
	}

	@Override
	public boolean delete() {
		// Delete OspaceObject
		try {
			getVM().deleteOSpaceObject(objectID.getID());

		} catch (RemoteException e) {
			// A failed delete is logged and shown to the user, and reported by returning false
			// instead of throwing.
			OclipsePlugin.logAndShowError("Exception seen while deleting object.", e);
			return false;
		}

		return true;
	}

}
