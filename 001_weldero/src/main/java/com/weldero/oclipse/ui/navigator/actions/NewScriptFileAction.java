/*
 * Offers the new-script-file wizard in the navigator's New group. The action enables only when
 * exactly one workspace resource is selected, and running it opens a NewScriptFileWizard in a
 * dialog initialised with the current selection.
 */
package com.weldero.oclipse.ui.navigator.actions;

import com.weldero.oclipse.ui.navigator.AbstractNavigatorAction;
import com.weldero.oclipse.ui.wizard.script.NewScriptFileWizard;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.navigator.ICommonMenuConstants;

public class NewScriptFileAction extends AbstractNavigatorAction {

	private String actionGroup = ICommonMenuConstants.GROUP_NEW;
	
	private IWorkbenchPage page;
	private ISelectionProvider selectionProvider;
	
	public NewScriptFileAction(IWorkbenchPage page,
			ISelectionProvider selectionProvider) {
		super();
		this.setText(Messages.New_ScriptFile);
		this.page = page;
		this.selectionProvider = selectionProvider;
	}
	
	@Override
	public String getActionGroup() {
		return actionGroup;
	}

	/**
	 * An empty selection, or one with two or more items, gives false, so a multi-selection never
	 * enables the action.
	 */
	private boolean isValidSelection() {
		ISelection selection = selectionProvider.getSelection();
		if (selection.isEmpty()) {
			return false;
		}

		// Non-empty selections are cast without a type check, so the provider must hand back a
		// structured selection here.
		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		if (structuredSelection.size() != 1)
			return false;

		Object item = structuredSelection.getFirstElement();
		if (item instanceof IResource) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean isEnabled() {
		return isValidSelection();
	}

	public void run() {
		
		IWorkbenchWindow window = page.getWorkbenchWindow();

		NewScriptFileWizard wizard = new NewScriptFileWizard();
		ISelection selection = selectionProvider.getSelection();
		// Unlike the enablement check, run tolerates a non-structured selection by passing null to
		// the wizard.
		wizard.init(window.getWorkbench(), selection instanceof IStructuredSelection ? (IStructuredSelection) selection : null);

		WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
		dialog.open();

	}

}
