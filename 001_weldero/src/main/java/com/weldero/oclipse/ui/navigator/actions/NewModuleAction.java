/*
 * A new-module action, enabled when the single selected resource maps to a source folder or an
 * OScript server. It opens the module creation wizard, and the base class handles the selection
 * check and the dialog.
 */
package com.weldero.oclipse.ui.navigator.actions;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.ui.wizard.NewOScriptElementWizard;
import com.weldero.oclipse.ui.wizard.module.NewModuleWizard;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPage;

public class NewModuleAction extends NewOScriptElementAction
{
	public NewModuleAction(IWorkbenchPage page, ISelectionProvider selectionProvider)
	{
		super(Messages.New_Module, page, selectionProvider);
	}

	@Override
	protected boolean isValidSelectedElement(IOScriptElement element)
	{
		// Any other model element, including an existing module, leaves the action disabled.
		if (element instanceof ISourceFolder || element instanceof IOScriptServer)
		{
			return true;
		}
		return false;
	}

	@Override
	protected NewOScriptElementWizard createWizard()
	{
		return new NewModuleWizard();
	}
}
