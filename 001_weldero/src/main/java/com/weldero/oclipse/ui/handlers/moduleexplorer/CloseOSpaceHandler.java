/*
 * Closes the selected ospace: saves it, closes it, removes it by name from its module and tells
 * model listeners a child was removed.
 */
package com.weldero.oclipse.ui.handlers.moduleexplorer;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.ModelInformationUnavailableExeption;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.impl.OSpace;
import com.weldero.oclipse.ui.handlers.AbstractOScriptElementHandler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;

public class CloseOSpaceHandler extends AbstractOScriptElementHandler {

	@Override
	public boolean isEnabled() {
		return (selectedElement instanceof OSpace);
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			if(selectedElement instanceof OSpace){
				OSpace ospace = (OSpace)selectedElement;

				// Module and name are read before the save and close, and used after them.
				IOScriptModule module = ospace.getModule();
				String ospaceName = ospace.getName();
				
				// A failed save is reported, but closing still goes ahead, so unsaved changes are
				// lost.
				try {
					ospace.save();
				} catch (CoreException e) {
					OclipsePlugin.logAndShowError(Messages.CloseOSpace_error, e);
				}

				ospace.close();
				
				// With no module, removal is skipped, but the event is still sent with a null
				// parent.
				if(module != null)
					module.removeOSpace(ospaceName);
				
				OScriptModelManager.getOScriptModel().notifyOScriptElementListeners(
						new OScriptElementChangeEvent(module, ospace, OScriptElementChangeEvent.CHILD_REMOVED));
				
			}
		} catch (ModelInformationUnavailableExeption e) {
			// This exception is only logged, with no dialog.
			OclipsePlugin.logError(Messages.CloseOSpace_error, e);
		}

		return null;
	}
}
