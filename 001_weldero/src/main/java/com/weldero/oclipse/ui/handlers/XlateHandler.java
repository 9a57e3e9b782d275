/*
 * Menu command that runs xlateSelection on the active editor, and is enabled only while the
 * activeEditor field from the base handler is an AbstractOclipseTextEditor.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class XlateHandler extends AbstractOScriptMenuHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		if(activeEditor instanceof AbstractOclipseTextEditor){
			((AbstractOclipseTextEditor)activeEditor).xlateSelection();
		}
		return null;
	}

	@Override
	public boolean isEnabled() {
		if(!(activeEditor instanceof AbstractOclipseTextEditor)){
			return false;
		}
		
		return true;
	}
}
