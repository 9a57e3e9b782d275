/*
 * Inserts the features picked in a structured selection into the active OScript source editor. It
 * then moves the caret to where they were placed and gives that editor focus back. Nothing happens
 * unless the active editor is an OScriptSourceEditor and the selection is structured.
 */
package com.weldero.oclipse.ui.handlers.outline;

import com.weldero.oclipse.ui.editor.OScriptSourceEditor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class OverrideFeaturesHandler extends AbstractHandler {

	/**
	 * @see org.eclipse.core.commands.AbstractHandler#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		return super.isEnabled();
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection selection = HandlerUtil.getCurrentSelectionChecked(event);
		// The Checked variants throw ExecutionException when there is no current selection or no
		// active editor, so execution stops before the type checks below.
		IEditorPart editorPart = HandlerUtil.getActiveEditorChecked(event);

		if (editorPart instanceof OScriptSourceEditor && selection instanceof IStructuredSelection) {
			// gets the current selection
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			// inserts the selected features into the editor
			int pos = ((OScriptSourceEditor)editorPart).insertFeatures(structuredSelection.toArray());
			((OScriptSourceEditor)editorPart).selectAndReveal(pos, 0);
			editorPart.getSite().getPage().activate(editorPart);
		}
		return null;
	}
}
