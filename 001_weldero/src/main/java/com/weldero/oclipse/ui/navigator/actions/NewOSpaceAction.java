/*
 * A new-OSpace action, enabled only when the single selected resource maps to an OScript module.
 * It opens the OSpace wizard through the base class.
 */
package com.weldero.oclipse.ui.navigator.actions;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.ui.wizard.NewOScriptElementWizard;
import com.weldero.oclipse.ui.wizard.ospace.NewOSpaceWizard;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPage;

public class NewOSpaceAction extends NewOScriptElementAction
{
	public NewOSpaceAction(IWorkbenchPage page, ISelectionProvider selectionProvider)
	{
		super(Messages.New_OSpace, page, selectionProvider);
	}

	@Override
	protected boolean isValidSelectedElement(IOScriptElement element)
	{
		// Source folders, servers and OSpaces are rejected, so an OSpace can only be created
		// inside a module.
		return element instanceof IOScriptModule;
	}

	@Override
	protected NewOScriptElementWizard createWizard()
	{
		return new NewOSpaceWizard();
	}
}
