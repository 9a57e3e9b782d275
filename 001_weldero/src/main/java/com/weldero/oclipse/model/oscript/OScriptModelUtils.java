package com.weldero.oclipse.model.oscript;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oscript.ObjectID;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;

public class OScriptModelUtils {

	/**
	 * Get a list of all the objects that are descendent from the object parameter and
	 * override the feature.
	 * 
	 * @param object
	 * @param featureName
	 * @return list of objects that inherit from object and override the feature with the
	 *         specified name
	 */
	public static List<IOSpaceObject> getOverridingObjects(IOSpaceObject object, String featureName) {
		// getFeature also returns inherited features, so only those typed Overridden count as
		// overriding.
		List<IOSpaceObject> descendentObjects = getDescendents(object);
		List<IOSpaceObject> overridingObjects = new ArrayList<>(descendentObjects.size());
		for (IOSpaceObject descendent : descendentObjects) {
			IFeature feature = descendent.getFeature(featureName);
			if (feature != null && feature.getFeatureType().equals(FeatureType.Overridden)) {
				overridingObjects.add(descendent);
			}
		}
		return overridingObjects;
	}

	/**
	 * Gets the child objects of the object and their children, including orphans of
	 * the server's OSpaces that inherit from them.
	 * 
	 * @param object Get all the descendants of this object.
	 * @return all the descendants of the object
	 */
	public static List<IOSpaceObject> getDescendents(IOSpaceObject object) {
		// Orphans are gathered once here rather than at each recursion level.
		List<IOSpaceObject> allOrphans = getAllOrphans(object.getOScriptServer());
		List<IOSpaceObject> inheritedObjects = new ArrayList<IOSpaceObject>();
		getDescendents(object, allOrphans, inheritedObjects);
		return inheritedObjects;
	}

	/**
	 * Get all the orphan objects from the server's OSpaces.
	 * 
	 * @param server
	 * @return the orphans of all OSpaces of the server
	 */
	public static List<IOSpaceObject> getAllOrphans(IOScriptServer server) {
		List<IOSpaceObject> orphans = new ArrayList<>();
		for (IOSpace ospace : server.getOSpaces()) {
			orphans.addAll(ospace.getOrphans());
		}
		return orphans;
	}

	/**
	 * Depth-first: each child or matching orphan is added, then its own descendants. Relies on
	 * inheritance having no cycles.
	 */
	private static void getDescendents(IOSpaceObject object, List<IOSpaceObject> allOrphans, List<IOSpaceObject> descendents) {
		ObjectID objectId = object.getID();
		// Only the direct child objects will be in the object.getChildObjects() call.
		for (IOSpaceObject child : object.getChildObjects()) {
			descendents.add(child);
			getDescendents(child, allOrphans, descendents);
		}
		// Orphans inheriting from this object are descendants too.
		for (IOSpaceObject orphan : allOrphans) {
			// Every orphan must have a non-null inherited parent; it matches when that parent's ID
			// equals this object's ID.
			if (objectId.equals(orphan.getInheritedParent().getID())) {
				descendents.add(orphan);
				getDescendents(orphan, allOrphans, descendents);
			}
		}
	}

	/**
	 * The value is set before listeners are notified; a CoreException from saving the OSpace is
	 * logged and false is returned, so the new value stays in memory.
	 */
	public static boolean setFeature(IFeature feature, String formattedStringValue) {
		feature.setValue(formattedStringValue);
		try {
			OScriptModelManager.getOScriptModel().notifyOScriptElementListeners(
					new OScriptElementChangeEvent(feature.getOwningObject(), feature, OScriptElementChangeEvent.ELEMENT_CHANGED));
			feature.getOwningObject().getOSpace().save();
		} catch (CoreException e) {
			OclipsePlugin.log(e);
			return false;
		}
		return true;
	}
}
