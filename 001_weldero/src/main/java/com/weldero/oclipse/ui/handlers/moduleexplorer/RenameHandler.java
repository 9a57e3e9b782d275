/*
 * Renames the first selected feature or OSpace object. The new name comes from an input dialog
 * prefilled with the old name; cancelling it, or declining to rename an overridden feature, throws
 * OperationCanceledException out of execute. A renamed object has its OSpace saved, and listeners
 * are told it changed. A feature is renamed on its defining object and that OSpace is saved.
 * Change events then go to the defining object and to each object that overrides the feature.
 */
package com.weldero.oclipse.ui.handlers.moduleexplorer;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.FeatureType;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.OScriptModelUtils;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class RenameHandler extends AbstractModuleExplorerHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The checked HandlerUtil getters throw ExecutionException when the event has no selection
		// or no shell.
		ISelection selection = HandlerUtil.getCurrentSelectionChecked(event);
		Shell shell = HandlerUtil.getActiveShellChecked(event);
		Object selectedItem = null;
		if (selection instanceof IStructuredSelection)
			selectedItem = ((IStructuredSelection) selection).getFirstElement();

		// Features are tested before objects, so an element that is both is renamed as a feature;
		// any other element is ignored.
		if (selectedItem instanceof IFeature)
			renameFeature(shell, (IFeature) selectedItem);
		else if (selectedItem instanceof IOSpaceObject)
			renameObject(shell, (IOSpaceObject) selectedItem);

		return null;
	}

	private void renameObject(Shell shell, IOSpaceObject object) {
		// A cancel throws here, before the try, so nothing is changed.
		String newName = getNewName(shell, "Rename Object", object.getName());
		try {
			object.setName(newName);
			object.getOSpace().save();
			OScriptModelManager.getOScriptModel().notifyOScriptElementListeners(
					new OScriptElementChangeEvent(object.getParent(), object, OScriptElementChangeEvent.ELEMENT_CHANGED));
		} catch (CoreException ex) {
			OclipsePlugin.logAndShowError(String.format("Renaming the object '%s' failed: %s", object.getName(), //$NON-NLS-1$
					ex.getMessage()), ex);
		}
	}

	private void renameFeature(Shell shell, IFeature feature) {
		String oldName = feature.getName();
		// Overridden features ask for confirmation first, because the rename is applied to the
		// defining object.
		if (feature.getFeatureType() == FeatureType.Overridden) {
			String querytext = "'" + oldName + "' is an inherited feature.  Are you sure you want to rename the definition?"; //$NON-NLS-1$ //$NON-NLS-2$
			boolean okToRename = MessageDialog.openQuestion(shell, "Rename Feature", querytext); //$NON-NLS-1$
			if (!okToRename)
				throw new OperationCanceledException();
		}
		String newName = getNewName(shell, "Rename Feature", oldName);
		try {
			boolean errorsOccurred = false;
			IOSpaceObject definingObject = feature.getDefiningObject();
			// Overriding objects are looked up by the old name, so this must run before
			// renameFeature; add(0, ...) needs a mutable list and puts the defining object first
			// in the notification order.
			List<IOSpaceObject> affectedObjects = OScriptModelUtils.getOverridingObjects(definingObject, oldName);
			affectedObjects.add(0, definingObject);
			// A false result skips saving and notification, and only an error is shown.
			if (definingObject.renameFeature(oldName, newName)) {
				try {
					definingObject.getOSpace().save();
				} catch (CoreException e) {
					// A save failure is logged but does not stop the change events; the user sees
					// one summary dialog afterwards.
					errorsOccurred = true;
					OclipsePlugin.logError("Error saving OSpace '" + definingObject.getOSpace() + "'.", e); //$NON-NLS-1$ //$NON-NLS-2$
				}
				for (IOSpaceObject object : affectedObjects)
					OScriptModelManager.getOScriptModel().notifyOScriptElementListeners(
							new OScriptElementChangeEvent(object.getParent(), object, OScriptElementChangeEvent.ELEMENT_CHANGED));
				if (errorsOccurred)
					OclipsePlugin.showErrorDialog("Errors occurred while renaming the object.  See the error log for details."); //$NON-NLS-1$
			} else
				OclipsePlugin.logAndShowError(String.format("Renaming the feature '%s' failed.  See the thread logs.", //$NON-NLS-1$
						oldName));
		} catch (CoreException ex) {
			OclipsePlugin.logAndShowError(String.format("Renaming the feature '%s' failed: %s", oldName, //$NON-NLS-1$
					ex.getMessage()), ex);
		}
	}

	private String getNewName(Shell shell, String dlgTitle, String oldName) {
		InputDialog dialog = new InputDialog(shell, dlgTitle, "New Name", oldName, null); //$NON-NLS-1$
		// Any result other than OK, including closing the dialog, cancels the rename.
		if (dialog.open() != Window.OK)
			throw new OperationCanceledException();
		return dialog.getValue();
	}
}
