/*
 * Deletes the first selected element of the module explorer, either a feature or an OSpace object,
 * after asking the user. For an object, the descendants from OScriptModelUtils are first checked
 * for orphans in read-only OSpaces. The object and each descendant are then deleted through the
 * server's VM, and each successful deletion saves that object's OSpace. Listeners then get
 * CHILD_REMOVED events. For a feature, a New feature is deleted and an Overridden one is cleared
 * through the VM from VMRegistry, then the OSpace is saved and an ELEMENT_CHANGED event is sent.
 * Inherited features are refused. Failures are logged and shown for each item rather than thrown.
 */
package com.weldero.oclipse.ui.handlers.moduleexplorer;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.FeatureType;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.OScriptModelUtils;
import com.weldero.oclipse.model.oscript.impl.OScriptServer;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.ObjectID;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class DeleteHandler extends AbstractModuleExplorerHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		// Get selection and shell
		ISelection selection = HandlerUtil.getCurrentSelectionChecked(event);
		Shell shell = HandlerUtil.getActiveShellChecked(event);

		// Only the first element of a multi-selection is used; anything that is neither a feature
		// nor an OSpace object falls through, and the command does nothing.
		Object selectedItem = null;
		if (selection instanceof IStructuredSelection) {
			selectedItem = ((IStructuredSelection) selection).getFirstElement();
		}

		// Now make sure we have a usable element
		if (selectedItem instanceof IFeature) {
			deleteFeature(shell, (IFeature) selectedItem);
		} else if (selectedItem instanceof IOSpaceObject) {
			deleteObject(shell, (IOSpaceObject) selectedItem);
		}

		return null;
	}

	private void deleteObject(Shell shell, IOSpaceObject selection) throws ExecutionException {

		// Given an OSpaceObject, make sure the deletion is acceptable and get its inherited objects as well
		List<IOSpaceObject> inheritedObjs = OScriptModelUtils.getDescendents(selection);

		// Nothing is deleted if the user declines or if a read-only orphan blocks the deletion.
		if (confirmDeleteObject(shell, selection, inheritedObjs)) {
			doDeleteObject(selection, inheritedObjs);
		}
	}

	private boolean confirmDeleteObject(Shell shell, IOSpaceObject object, List<IOSpaceObject> inheritedObjs) {

		// Check for orphans that might be in read-only spaces
		for (IOSpaceObject child : inheritedObjs) {
			// The first orphan descendant found in a read-only OSpace ends the check, and the
			// delete is refused without the confirmation question being asked.
			if (child.isOrphan() && child.getOSpace().isReadOnly()) {
				MessageDialog.openInformation(shell, "Delete Object",
						String.format("Unable to delete '%s'. The orphan '%s' is in the read-only OSpace '%s'.",
								object.getName(), child.getName(), child.getOSpace().getName()));
				return false;
			}
		}

		return MessageDialog.openQuestion(shell, "Delete Object",
				String.format("Do you really want to delete '%s'?", object.getName()));
	}

	private void doDeleteObject(IOSpaceObject object, List<IOSpaceObject> inheritedObjs) {

		// Delete the object, its inherited objects, and orphans
		DeleteObjects(object, inheritedObjs);
		IOScriptModel model = OScriptModelManager.getOScriptModel();
		// Non-orphan descendants get no event of their own; only the selection's parent is
		// notified here, after every VM deletion has been attempted.
		model.notifyOScriptElementListeners(new OScriptElementChangeEvent(object.getParent(), object, OScriptElementChangeEvent.CHILD_REMOVED));

		// Send event for orphans (since they could be the children of multiple parents)
		for (IOSpaceObject child : inheritedObjs) {
			if (child.isOrphan()) {
				model.notifyOScriptElementListeners(new OScriptElementChangeEvent(child.getParent(), child, OScriptElementChangeEvent.CHILD_REMOVED));
			}
		}
	}

	private void DeleteObjects(IOSpaceObject objToDelete, List<IOSpaceObject> inheritedObjs) {

		// Iterate in reverse order so inheritance hierarchy is respected
		List<IOSpaceObject> objectsToDelete = new ArrayList<IOSpaceObject>();
		// The selected object's server is used for every deletion, including descendants whose
		// OSpace differs.
		OScriptServer server = (OScriptServer) objToDelete.getOScriptServer();
		objectsToDelete.add(objToDelete);
		objectsToDelete.addAll(inheritedObjs);
		// Starting the iterator at the list size walks the list backwards. For [A, B, C] with A
		// the selection, C and then B are deleted before A, so the selection is always removed
		// last.
		ListIterator<IOSpaceObject> iter = objectsToDelete.listIterator(objectsToDelete.size());

		while (iter.hasPrevious()) {
			IOSpaceObject ospaceObject = iter.previous();
			IOSpace ospace = ospaceObject.getOSpace();
			ObjectID objectID = ospaceObject.getID();
			try {
				// The OSpace is saved only when the VM reports success; a false result is reported
				// and the loop moves on to the next object.
				if (server.getVM().deleteOSpaceObject(objectID.getID())) {
					ospace.save();
				} else {
					OclipsePlugin
							.logAndShowError(String.format("Unable to delete '%s'.", ospaceObject.getName()));
				}
			} catch (RemoteException ex) {
				// A remote failure asks VMRegistry to check that the project's VM is still alive,
				// then the loop carries on with the remaining objects.
				VMRegistry.getInstance().checkVitality(server.getEclipseProject());
				OclipsePlugin.logAndShowError(String.format("Unable to delete '%s': %s", ospaceObject.getName(), ex.getMessage()),
						ex);
			} catch (CoreException ex) {
				OclipsePlugin.logAndShowError(String.format("Unable to delete the OSX file for '%s': %s", ospaceObject.getName(),
						ex.getMessage()), ex);
			}
		}
	}

	private void deleteFeature(Shell shell, IFeature selection) throws ExecutionException {

		// Given a feature, check the validity and get approval from user to delete it
		if (selection.getFeatureType() == FeatureType.Inherited) {
			// Inherited features are rejected by throwing, so the command framework reports the
			// error and no dialog is shown.
			throw new ExecutionException("Cannot delete inherited feature.");
		}

		if (confirmDeleteFeature(shell, selection)) {
			doDeleteFeature(selection);
		}
	}

	private boolean confirmDeleteFeature(Shell shell, IFeature feature) {

		String featureName = feature.getName();
		FeatureType featureType = feature.getFeatureType();
		String msg = String.format("Do you want to delete '%s'?", featureName);

		// Overridden features are cleared rather than deleted, so the question is worded as
		// clearing a value.
		if (featureType == FeatureType.Overridden) {
			msg = String.format("Do you want to clear the value specified for '%s'?", featureName);

		} else if (featureType == FeatureType.New) {
			IOSpaceObject owningObject = feature.getOwningObject();
			// Orphans and direct child objects are searched together for a feature of the same
			// name that is marked Overridden.
			List<IOSpaceObject> childrenAndOrphans = owningObject.getOrphans();
			childrenAndOrphans.addAll(owningObject.getChildObjects());
			List<IOSpaceObject> overriddenChildren = new ArrayList<IOSpaceObject>();
			for (IOSpaceObject child : childrenAndOrphans) {
				IFeature childFeature = child.getFeature(featureName);
				if (childFeature != null && childFeature.getFeatureType() == FeatureType.Overridden) {
					overriddenChildren.add(child);
				}
			}

			// If something overrides this feature, warn the user
			if (!overriddenChildren.isEmpty()) {
				List<IOSpaceObject> shortList = new ArrayList<IOSpaceObject>();
				for (IOSpaceObject child : overriddenChildren) {
					shortList.add(child);
				}
				int numOverridden = overriddenChildren.size();
				// The plural suffixes come from the count. With one overriding object A the text
				// reads 'At least 1 object (A) overrides this value'; with two it reads 'At least
				// 2 objects (A, B) override this value'.
				msg = String
						.format("At least %d object%s (%s) override%s this value. Do you want to delete '%s'?",
								numOverridden, (numOverridden > 1) ? "s" : "", formatOSpaceObjects(shortList),
								(numOverridden > 1) ? "" : "s", featureName);
			}
		}

		return MessageDialog.openQuestion(shell, "Delete Feature", msg);
	}

	private String formatOSpaceObjects(List<IOSpaceObject> objects) {
		// Joins names with a comma and space and leaves no trailing separator; an empty list gives
		// an empty string.
		String display = "";
		int listSize = objects.size();
		for (int i = 0; i < listSize; i++) {
			display += objects.get(i).getName();
			if (i < (listSize - 1)) {
				display += ", ";
			}
		}
		return display;
	}

	private void doDeleteFeature(IFeature feature) {

		IOScriptModel model = OScriptModelManager.getOScriptModel();
		IOScriptServer server = feature.getOScriptServer();
		// The VM comes from VMRegistry for the feature's server, whereas object deletion calls
		// getVM on the server.
		IOScriptVM vm = VMRegistry.getInstance().getVM(server);
		IOSpaceObject owningObject = feature.getOwningObject();
		String featureName = feature.getName();

		try {
			if (feature.getFeatureType() == FeatureType.New) {
				if (vm.deleteFeature(owningObject.getID().getID(), featureName)) {
					// Deleting a New feature notifies listeners on the server element rather than
					// on the owning object.
					model.notifyOScriptElementListeners(new OScriptElementChangeEvent(server.getParent(), server,
							OScriptElementChangeEvent.ELEMENT_CHANGED));
					owningObject.getOSpace().save();
				} else {
					OclipsePlugin.logAndShowError(String.format("Deleting the feature '%s' failed.  See the thread logs.",
							featureName));
				}

			} else { // FeatureType.Overridden -- a way to "reset" this feature
				// This branch is reached for any type other than New, which here means Overridden
				// because Inherited was rejected earlier. The outcome of clearFeature does not
				// change the path: the event and the save follow unless it throws.
				vm.clearFeature(owningObject.getID().getID(), featureName);
				model.notifyOScriptElementListeners(new OScriptElementChangeEvent(owningObject.getParent(), owningObject,
						OScriptElementChangeEvent.ELEMENT_CHANGED));
				owningObject.getOSpace().save();
			}

		} catch (RemoteException ex) {
			// Uses the same recovery as object deletion: check that the VM is alive, then log and
			// show the error.
			VMRegistry.getInstance().checkVitality(server.getEclipseProject());
			OclipsePlugin.logAndShowError(
					String.format("Deleting the feature '%s' failed: %s", featureName, ex.getMessage()),
					ex);

		} catch (CoreException ex) {
			OclipsePlugin.logAndShowError(
					String.format("Deleting the feature '%s' failed: %s", featureName, ex.getMessage()),
					ex);
		}
	}
}
