package com.weldero.oclipse.ui.navigator.actions;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.navigator.AbstractNavigatorAction;
import com.weldero.oclipse.ui.wizard.NewOScriptElementWizard;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Base for actions that open a creation wizard; enabled for one selected resource that the OScript
 * model maps to an element the subclass accepts.
 */
public abstract class NewOScriptElementAction extends AbstractNavigatorAction
{
	private String actionGroup = "group.new"; //$NON-NLS-1$
	private IWorkbenchPage page;
	private ISelectionProvider selectionProvider;

	public NewOScriptElementAction(String text, IWorkbenchPage page, ISelectionProvider selectionProvider)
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

	/**
	 * Return true if the selection should enable this action
	 */
	private boolean isValidSelection()
	{
		ISelection sel = selectionProvider.getSelection();
		if (sel.isEmpty())
		{
			return false;
		}
		IStructuredSelection ss = (IStructuredSelection) sel;
		if (ss.size() != 1)
		{
			return false;
		}
		Object selectedObject = ss.getFirstElement();
		// Only workspace resources count; any other selected object disables the action.
		if (!(selectedObject instanceof IResource))
		{
			return false;
		}
			
		IOScriptModel model = OScriptModelManager.getOScriptModel();
		IOScriptElement element = model.getRelatedElement((IResource) selectedObject);
		// A resource the OScript model does not know disables the action.
		if (element == null)
		{
			return false;
		}
		
		return isValidSelectedElement(element);
	}

	/**
	 * Subclasses return whether the specified element is a valid target for
	 * this action
	 * @param element
	 */
	protected abstract boolean isValidSelectedElement(IOScriptElement element);

	@Override
	public boolean isEnabled()
	{
		return isValidSelection();
	}

	public void run()
	{
		IWorkbenchWindow window = page.getWorkbenchWindow();
		NewOScriptElementWizard wizard = createWizard();
		
		ISelection sel = selectionProvider.getSelection();

		// A selection that is not structured is passed as null, so the wizard starts without a
		// context.
		wizard.init(window.getWorkbench(),
				sel instanceof IStructuredSelection ? (IStructuredSelection) sel : null);
		WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
		// The dialog is modal, so this returns only when the wizard is closed.
		dialog.open();
	}

	/**
	 * Called on every run, so each run gets a new wizard.
	 */
	protected abstract NewOScriptElementWizard createWizard();
}
