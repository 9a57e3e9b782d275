/*
 * Navigator action that is enabled only when every selected item is a workspace resource whose
 * related script-model element is a package or an ospace object. isEnabled recomputes this from
 * the selection provider on each call, so enablement follows the current selection. run does not
 * repeat the check: it hands the structured selection to a new DeleteRefactorWizard and shows it
 * in a WizardDialog on the page's window shell.
 */
package com.weldero.oclipse.ui.navigator.actions;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.navigator.AbstractNavigatorAction;
import com.weldero.oclipse.ui.wizard.refactor.DeleteRefactorWizard;

import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Navigator action that opens the delete refactoring wizard for the
 * selected packages and ospace objects.
 */
public class DeleteAction extends AbstractNavigatorAction {

	/**
	 * Group identifier returned by getActionGroup.
	 */
	private String actionGroup = "group.edit";
	private IWorkbenchPage page;
	private ISelectionProvider selectionProvider;

	public DeleteAction(IWorkbenchPage page, ISelectionProvider selectionProvider) {
		this.setText(Messages.DeleteAction_delete);
		this.page = page;
		this.selectionProvider = selectionProvider;
	}

	public boolean isEnabled() {
		return isValidSelection();
	}

	@SuppressWarnings("unchecked")
	private boolean isValidSelection() {

		ISelection selection = selectionProvider.getSelection();
		
		// An empty selection disables the action before any element is resolved.
		if ( selection.isEmpty()) {
			return false;
		}

		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		List list = structuredSelection.toList();
		
		// only packages and ospace objects can be deleted
		for(Object obj : list) {
			
			// A single non-resource item disables the action for the whole selection, even if
			// every other item is valid.
			if ((obj instanceof IResource) == false) {
				return false;
			}
			
			IResource resource = (IResource) obj;
			IOScriptModel model = OScriptModelManager.getOScriptModel();
			// A null result means the resource has no counterpart in the script model, which also
			// disables the action.
			IOScriptElement element = model.getRelatedElement(resource);
			if ( element == null ) {
				return false;
			}
			else if ( !(element instanceof IOScriptPackage || element instanceof IOSpaceObject) ) {
				return false;
			}
		}
		
		// Reached only when every item passed both checks; for example, two packages plus one
		// ospace object gives true.
		return true;
	}

	public void run() {
		IWorkbenchWindow window = page.getWorkbenchWindow();

		DeleteRefactorWizard wizard = new DeleteRefactorWizard();

		ISelection selection = selectionProvider.getSelection();
		// A selection that is not structured reaches the wizard as null.
		wizard.init(window.getWorkbench(), selection instanceof IStructuredSelection ? (IStructuredSelection) selection : null);
		WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
		dialog.open();
	}

	public String getActionGroup() {
		return actionGroup;
	}
}
