/*
 * Selects the element resolved by the base class in the module view. The command is enabled for
 * modules, OSpaces, OSpace objects and features, and failures to show the view are only logged.
 */
package com.weldero.oclipse.ui.handlers.showin;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.ui.view.module.ModuleView;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IWorkbenchPage;

public class ShowInModuleExplorerHandler extends AbstractShowInHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			if (fSelectedItem instanceof IOScriptElement) {
				IWorkbenchPage page = OclipsePlugin.getActivePage();
				ModuleView result = (ModuleView)page.findView("com.weldero.oclipse.ui.view.module.ModuleView");
				// Only a view already present on the page is brought forward and given the
				// selection; when findView returns null the command does nothing.
				if (result != null) { // already exists
					result= (ModuleView)page.showView("com.weldero.oclipse.ui.view.module.ModuleView");
					result.setSelectedElement(fSelectedItem);
				}
			}
		} catch (CoreException e) {
			// Errors go to the log only, with no dialog.
			OclipsePlugin.logError("Show In Module Explorer could not be executed.", e);
		}
		return null;
	}

	@Override
	public boolean isEnabled() {
		// Any other element type, or no resolved element at all, leaves the command disabled.
		if (fSelectedItem instanceof IOScriptElement) {
			if (fSelectedItem instanceof IOScriptModule) {
				return true;
			}
			if (fSelectedItem instanceof IOSpace) {
				return true;
			}
			if (fSelectedItem instanceof IOSpaceObject) {
				return true;
			}
			if (fSelectedItem instanceof IFeature) {
				return true;
			}
		}
		return false;
	}
}
