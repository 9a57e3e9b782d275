/*
 * Turns a selection of workspace resources into the OScript objects and packages to delete, adding
 * a tree item per object, and later deletes their files. buildTreeOfObjects must run first, since
 * it alone fills the two lists and the orphan flag read by delete, getNumberOfObjectsToBeDeleted
 * and includesOrphansWithoutSource.
 */
package com.weldero.oclipse.ui.wizard.refactor;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptModelManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Collects the objects and packages to be deleted by the delete objects
 * wizard, shows them in a tree and performs the deletion.
 */
public class DeleteRefactorController {

	/**
	 * Filled in visiting order: each object before its children, children before orphans.
	 */
	private List<IOSpaceObject> objectsToDelete = new ArrayList<>();
	private List<IOScriptPackage> packagesToDelete = new ArrayList<>();
	/**
	 * Set once any visited orphan's ospace has no folder or cannot be examined, and never reset.
	 */
	private boolean includesOrphansWithoutSource = false;

	public int buildTreeOfObjects(Tree tree, IStructuredSelection selection) {
		int numberOfObjectsToDelete = 0;
		// Items that are not resources, or whose resource has no related OScript element, are
		// skipped and add nothing.
		for (Object item : selection.toList()) {
			if (item instanceof IResource) {
				IResource resource = (IResource) item;
				IOScriptModel model = OScriptModelManager.getOScriptModel();
				IOScriptElement element = model.getRelatedElement(resource);
				if (element != null) {
					numberOfObjectsToDelete += addElement(tree, element);
				}
			}
		}
		return numberOfObjectsToDelete;
	}

	private int addElement(Tree tree, IOScriptElement element) {
		if (element instanceof IOSpaceObject) {
			IOSpaceObject object = (IOSpaceObject) element;
			return addObject(tree, object);
		} else if (element instanceof IOScriptPackage) {
			IOScriptPackage pkg = (IOScriptPackage) element;
			return addPackage(tree, pkg);
		} else {
			return 0;
		}
	}

	/**
	 * The package is recorded but not counted; only objects found beneath it, through nested
	 * packages too, add to the result.
	 */
	private int addPackage(Tree tree, IOScriptPackage pkg) {
		int numberOfObjectsToDelete = 0;
		packagesToDelete.add(pkg);
		for (IOScriptElement element : pkg.getPackageChildren()) {
			numberOfObjectsToDelete += addElement(tree, element);
		}
		return numberOfObjectsToDelete;
	}

	private int addObject(Tree tree, IOSpaceObject object) {
		// A temp object is skipped together with all its children and orphans, since addChildren
		// is never reached for it.
		if (object.isTemp()) {
			return 0;
		}
		objectsToDelete.add(object);
		TreeItem item = new TreeItem(tree, SWT.NONE);
		item.setText(object.toString());
		item.setExpanded(true);
		// For example, an object with two children, each holding one orphan and nothing else,
		// returns 1 + (1 + 1) + (1 + 1) = 5.
		return 1 + addChildren(item, object);
	}

	/**
	 * Unlike the tree-level overload, the item is nested under its parent item and left collapsed.
	 */
	private int addObject(TreeItem parent, IOSpaceObject object) {
		if (object.isTemp()) {
			return 0;
		}
		objectsToDelete.add(object);
		TreeItem item = new TreeItem(parent, SWT.NONE);
		item.setText(object.toString());
		return 1 + addChildren(item, object);
	}

	private int addChildren(TreeItem parent, IOSpaceObject object) {
		int numberOfObjectsToDelete = 0;
		for (IOSpaceObject child : object.getChildObjects()) {
			numberOfObjectsToDelete += addObject(parent, child);
		}
		for (IOSpaceObject orphan : object.getOrphans()) {
			// The flag is OR-ed in, so one sourceless orphan anywhere keeps it true.
			includesOrphansWithoutSource |= objectHasSource(orphan);
			numberOfObjectsToDelete += addObject(parent, orphan);
		}
		return numberOfObjectsToDelete;
	}

	// returns true when the object's ospace has no source folder
	private boolean objectHasSource(IOSpaceObject object) {
		boolean result = false;
		try {
			result = object.getOSpace().getFolder() == null;
		} catch (CoreException cx) {
			// bury this. We'll assume you don't have the source
			OclipsePlugin.log(cx);
			OclipsePlugin
					.log("Can't evaluate orphan ospace. Assuming it's sourceless.");
			result = true;
		}
		return result;
	}

	public boolean includesOrphansWithoutSource() {
		return includesOrphansWithoutSource;
	}

	public int getNumberOfObjectsToBeDeleted() {
		return objectsToDelete.size();
	}

	public void delete(IProgressMonitor monitor) throws CoreException {
		for (IOSpaceObject object : objectsToDelete) {
			IOScriptPackage pkg = object.getPackage();
			// The file removed is the package folder's "<base>.os", e.g. "Thing.os" for a source
			// file name base of "Thing"; the monitor gets one tick per object and must not be
			// null.
			IFolder folder = pkg.getFolder();
			IFile objectFile = folder
					.getFile(object.getSourceFileNameBase() + "."
							+ "os");
			objectFile.delete(true, null);
			monitor.worked(1);
		}
		// Package folders are deleted only after every object file, so each object's folder still
		// exists when its file is removed.
		for (IOScriptPackage pkg : packagesToDelete) {
			IFolder pkgFolder = pkg.getFolder();
			pkgFolder.delete(true, null);
		}
	}

}
