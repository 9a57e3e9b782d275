/*
 * Opens the workbench Search dialog in the active window with the OScript search page, chosen by
 * its page id; this handler adds no enablement rule of its own.
 */
package com.weldero.oclipse.ui.handlers.moduleexplorer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.ui.PlatformUI;

public class OScriptSearchHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		NewSearchUI.openSearchDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow(),
				"com.weldero.oclipse.search.OScriptSearchPage"); //$NON-NLS-1$
		return null;
	}
}
