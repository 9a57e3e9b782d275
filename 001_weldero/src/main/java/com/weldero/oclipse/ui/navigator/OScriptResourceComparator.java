/*
 * Orders navigator entries first by a numeric rank and then by name. A resource is first mapped to
 * its model element through the OScript model. Only when it has none is it ranked by project
 * nature, as a folder, or as a plain file. Model elements are ranked by kind, with modules,
 * objects and features split further by their flags or value type. compare subtracts the ranks so
 * lower numbers sort first, and equal ranks fall back to the viewer's comparator on labels found
 * through the same model mapping.
 */
package com.weldero.oclipse.ui.navigator;

import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.ValueType;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class OScriptResourceComparator extends ViewerComparator {

	/**
	 * Ranks where a lower value sorts earlier; all lie between 1 and 100, so the difference taken
	 * in compare cannot overflow.
	 */
	private int OSCRIPT_SOURCE_PROJECT = 1;
	private int OSCRIPT_SERVER_PROJECT = 2;

	private int OSCRIPT_SOURCE_FOLDER = 5;

	private int OSCRIPT_CORE_MODULE = 10;
	private int OSCRIPT_MODULE = 11;
	private int OSCRIPT_OSPACE = 12;

	private int OSCRIPT_PACKAGE = 15;

	private int OSCRIPT_ROOTOBJECT = 20;
	private int OSCRIPT_OBJECT = 21;
	private int OSCRIPT_ORPHAN = 25;

	private int OSCRIPT_SCRIPT = 30;
	private int OSCRIPT_FEATURE = 35;

	private int RESOURCE_FOLDER = 50;
	private int RESOURCE = 60;

	private int UNKNOWN = 100;

	/**
	 * Entry point used by compare; anything that is neither a model element nor a resource ranks
	 * last as UNKNOWN.
	 */
	public int category(Object elem) {
		if (elem instanceof IOScriptElement) {
			return category((IOScriptElement)elem);
		}
		else if (elem instanceof IResource) {
			return category((IResource)elem);
		}
		return UNKNOWN;
	}

	public int category(IResource resource) {
		// A resource backed by a model element is ranked as that element, so a folder that is a
		// module sorts with modules rather than with plain folders.
		IOScriptElement relatedElement = getRelatedElement(resource);
		if (relatedElement != null) {
			return category(relatedElement);
		}

		if (resource instanceof IProject) {
			IProject project = (IProject)resource;
			// The source nature is checked first, so a project with both natures counts as a
			// source project; a failed nature check ranks it as unknown.
			try {
				if (project.hasNature("com.weldero.cside.oscriptNature"))
					return OSCRIPT_SOURCE_PROJECT;
				if (project.hasNature("com.weldero.cside.livelinkNature"))
					return OSCRIPT_SERVER_PROJECT;
				return UNKNOWN;
			}
			catch (CoreException e) {
				return UNKNOWN;
			}
		}
		else if (resource instanceof IContainer) {
			return RESOURCE_FOLDER;
		}

		return RESOURCE;
	}

	private IOScriptElement getRelatedElement(IResource resource) {
		IOScriptModel model = OScriptModelManager.getOScriptModel();
		IOScriptElement relatedElement = model.getRelatedElement(resource);
		return relatedElement;
	}

	private int category(IOScriptElement elem) {
		if (elem instanceof ISourceFolder) {
			return OSCRIPT_SOURCE_FOLDER;
		}
		else if (elem instanceof IOScriptModule) {
			return category((IOScriptModule)elem);
		}
		else if (elem instanceof IOSpace) {
			return OSCRIPT_OSPACE;
		}
		else if (elem instanceof IOScriptPackage) {
			return OSCRIPT_PACKAGE;
		}
		else if (elem instanceof IOSpaceObject) {
			// Orphan status is tested before root status, so an object that is both ranks as
			// orphan (25).
			IOSpaceObject object = (IOSpaceObject)elem;
			if (object.isOrphan()) return OSCRIPT_ORPHAN;
			if (object.isRootObject()) return OSCRIPT_ROOTOBJECT;
			return OSCRIPT_OBJECT;
		}
		else if (elem instanceof IFeature) {
			return category((IFeature)elem);
		}

		return UNKNOWN;
	}

	private int category(IOScriptModule module) {
		if (module.isCoreModule()) return OSCRIPT_CORE_MODULE;
		return OSCRIPT_MODULE;
	}

	private int category(IFeature feature) {
		ValueType featureType = feature.getValueType();
		// Script-valued features (30) sort ahead of all other features (35).
		if (featureType == ValueType.SCRIPT) return OSCRIPT_SCRIPT;
		return OSCRIPT_FEATURE;
	}

	public int compare(Viewer viewer, Object e1, Object e2) {
		int category1 = category(e1);
		int category2 = category(e2);

		// Example: a source folder (5) against a plain file (60) gives -55, so the folder comes
		// first.
		int comparison = category1 - category2;
		if (comparison != 0) return comparison;

		String name1 = getElementLabel(viewer, e1);
		String name2 = getElementLabel(viewer, e2);

		// An element without a label compares equal to every other element of the same rank.
		if (name1 == null || name2 == null) return 0;

		return this.getComparator().compare(name1, name2);
	}

	private String getElementLabel(Viewer viewer, Object elem) {
		if (elem instanceof IResource) {
			IResource resource = (IResource)elem;
			// Labels follow the same mapping as ranks, so a resource is named by its model element
			// when one exists.
			IOScriptElement relatedElement = getRelatedElement(resource);
			if (relatedElement != null) {
				return relatedElement.getName();
			}
			return resource.getName();
		}
		else if (elem instanceof IOScriptElement) {
			return ((IOScriptElement)elem).getName();
		}
		return null;
	}
}
