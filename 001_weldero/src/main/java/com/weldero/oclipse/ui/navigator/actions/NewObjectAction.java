/*
 * Context-menu action for creating a new object. It enables only when the selected model element
 * is an object or a package, and it supplies a NewObjectWizard to do the work.
 */
package com.weldero.oclipse.ui.navigator.actions;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.ui.wizard.NewOScriptElementWizard;
import com.weldero.oclipse.ui.wizard.object.NewObjectWizard;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Action displayed in the contextual menu to add an object.
 *
 */
public class NewObjectAction extends NewOScriptElementAction {

	public NewObjectAction(IWorkbenchPage page,
			ISelectionProvider selectionProvider) {
		super(Messages.New_Object, page, selectionProvider);
	}

	@Override
	protected boolean isValidSelectedElement(IOScriptElement element) {
		// instanceof is false for null, so a null element is rejected just like any other element
		// type.
		if(element instanceof IOSpaceObject || element instanceof IOScriptPackage)
			return true ;
		else
			return false;
	}

	protected NewOScriptElementWizard createWizard() {
		return new NewObjectWizard();
	}

}
