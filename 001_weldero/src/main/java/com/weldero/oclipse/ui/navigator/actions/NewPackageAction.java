/*
 * Context-menu action for adding a package. It accepts only a package as the selected element and
 * supplies a NewPackageWizard.
 */
package com.weldero.oclipse.ui.navigator.actions;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.ui.wizard.NewOScriptElementWizard;
import com.weldero.oclipse.ui.wizard.oscriptpackage.NewPackageWizard;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Action displayed in the contextual menu to add a package inside a {@link IOScriptPackage}.
 *
 */
public class NewPackageAction extends NewOScriptElementAction {

	public NewPackageAction(IWorkbenchPage page,
			ISelectionProvider selectionProvider) {
		super(Messages.New_Package, page, selectionProvider);
	}

	@Override
	protected boolean isValidSelectedElement(IOScriptElement element) {
		// Because the only accepted parent is a package, packages can be nested; null and every
		// other element type yield false.
		return (element instanceof IOScriptPackage);
	}

	protected NewOScriptElementWizard createWizard() {
		return new NewPackageWizard();
	}

}
