/*
 * Opens the globals view with the selected OScript server as its input.
 */
package com.weldero.oclipse.ui.handlers.moduleexplorer;

import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.ui.handlers.AbstractOScriptElementHandler;
import com.weldero.oclipse.ui.view.OScriptElementViewPartUtils;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ShowGlobalsHandler extends AbstractOScriptElementHandler {
	@Override
	public boolean isEnabled() {
		// Enabled only when a server is selected; the cast in execute relies on this check having
		// passed.
		return selectedElement instanceof IOScriptServer;
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		OScriptElementViewPartUtils.openInView("com.weldero.oclipse.ui.view.globals.GlobalsView", //$NON-NLS-1$
				(IOScriptServer) selectedElement);
		return null;
	}
}
