/*
 * A new-OScript-project action that is always enabled. On run it opens the project creation wizard
 * in a dialog on the page's window and passes along the current selection. Unlike the element
 * actions, it does not consult the OScript model.
 */
package com.weldero.oclipse.ui.navigator.actions;

import com.weldero.oclipse.ui.navigator.AbstractNavigatorAction;
import com.weldero.oclipse.ui.wizard.project.ProjectCreationWizard;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

public class NewOScriptProjectAction extends AbstractNavigatorAction
{
	private String actionGroup = "group.new"; //$NON-NLS-1$
	private IWorkbenchPage page;
	private ISelectionProvider selectionProvider;

	public NewOScriptProjectAction(String text, IWorkbenchPage page, ISelectionProvider selectionProvider)
	{
		setText(text);
		this.page = page;
		this.selectionProvider = selectionProvider;
	}

	@Override
	public String getActionGroup()
	{
		return actionGroup;
	}

	@Override
	public boolean isEnabled()
	{
		// No selection is needed, because a project can be created from anywhere in the navigator.
		return true;
	}

	public void run()
	{
		IWorkbenchWindow window = page.getWorkbenchWindow();
		ProjectCreationWizard wizard = new ProjectCreationWizard();
		
		// The selection is read at run time. If it is not a structured selection, the wizard is
		// initialized with null.
		ISelection sel = selectionProvider.getSelection();

		wizard.init(window.getWorkbench(),
				sel instanceof IStructuredSelection ? (IStructuredSelection) sel : null);
		WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
		dialog.open();
	}
}
