/*
 * Enabled only when an OScript server is selected, it opens an ad hoc script editor for that
 * server through EditorUtility.
 */
package com.weldero.oclipse.ui.handlers.moduleexplorer;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.impl.OScriptServer;
import com.weldero.oclipse.ui.editor.EditorUtility;
import com.weldero.oclipse.ui.handlers.AbstractOScriptElementHandler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;

public class NewAdHocScriptHandler extends AbstractOScriptElementHandler {

	@Override
	public boolean isEnabled() {
		return selectedElement instanceof OScriptServer;
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		if (selectedElement instanceof OScriptServer) {
			try {
				EditorUtility.openAdHocScript((OScriptServer) selectedElement);
			} catch (CoreException e) {
				// An editor failure is logged and shown to the user rather than raised as an
				// ExecutionException.
				OclipsePlugin.logAndShowError(e);
			}
		}
		return null;
	}
}
