/*
 * Opens the object hierarchy view for the element resolved by the base class and gives it that
 * element as input. The command is enabled only for OSpace objects and features, and problems
 * opening the view are logged and shown in a dialog.
 */
package com.weldero.oclipse.ui.handlers.showin;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.ui.view.typehierarchy.ObjectHierarchyViewPart;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Handler for showing the selected OScript object or feature
 * in the object hierarchy view.
 */
public class ShowInHierarchyHandler extends AbstractShowInHandler {
	
	@Override
	public boolean isEnabled() {
		if (fSelectedItem instanceof IOScriptElement) {
			if (fSelectedItem instanceof IOSpaceObject) {
				return true;
			}
			if (fSelectedItem instanceof IFeature) {
				return true;
			}
		}
		return false;
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			if (fSelectedItem instanceof IOScriptElement) {
				IWorkbenchPage page = OclipsePlugin.getActivePage();
				ObjectHierarchyViewPart result = (ObjectHierarchyViewPart)page.findView("com.weldero.oclipse.ui.view.typehierarchy.HierarchyView");
				// When the view is already open, its pending refresh flag is cleared before it is
				// brought forward and given the new input; a newly created view skips this step.
				if (result != null) { // already exists
					result.clearNeededRefresh();
				}
				result= (ObjectHierarchyViewPart)page.showView("com.weldero.oclipse.ui.view.typehierarchy.HierarchyView");
				result.setInputElement(fSelectedItem);
			}
		} catch (CoreException e) {
			// The Status object is used only for its message, which becomes the dialog text.
			Status error= new Status(IStatus.ERROR, "com.weldero.cside", 0,
									 "Problems opening the object hierarchy view", e);
			OclipsePlugin.logAndShowError("Object Hierarchy", error.getMessage(), e);
			OclipsePlugin.log(e);
		}
		return null;
	}

}
