/*
 * Resolves the OScript element that show-in commands act on and stores it in protected fields that
 * subclasses read in isEnabled and execute. The handler framework passes the evaluation context to
 * setEnabled. A structured selection there supplies its first element, taken directly or mapped
 * from a workspace resource through the model. Without a structured selection, the active editor's
 * file input is mapped instead.
 */
package com.weldero.oclipse.ui.handlers.showin;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.OScriptModelManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISources;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.part.FileEditorInput;

public abstract class AbstractShowInHandler extends AbstractHandler {
	protected IStructuredSelection fCurrentSelection;
	protected IOScriptElement fSelectedItem;
	
	/*
	 * @see org.eclipse.core.commands.AbstractHandler#setEnabled(java.lang.Object)
	 */
	@Override
	public void setEnabled(Object evaluationContext) {
		// Cleared first so that a context with neither a usable selection nor a file editor input
		// leaves no element from the previous evaluation behind.
		fCurrentSelection = null;
		fSelectedItem = null;
		IOScriptModel model = OScriptModelManager.getOScriptModel();
		Object obj = HandlerUtil.getVariable(evaluationContext,
				ISources.ACTIVE_CURRENT_SELECTION_NAME);
		if (obj instanceof IStructuredSelection) {
			// viewer
			fCurrentSelection = (IStructuredSelection) obj;
			Object item = fCurrentSelection.getFirstElement();
			if (item instanceof IOScriptElement) {
				fSelectedItem = (IOScriptElement) item;
			} else if (item instanceof IResource) {
				IResource resource = (IResource) item;
				fSelectedItem = model.getRelatedElement(resource);
			}
		} else {
			Object editorInputObject=  HandlerUtil.getVariable(
					evaluationContext, ISources.ACTIVE_EDITOR_INPUT_NAME);
			
			if (editorInputObject instanceof FileEditorInput) {
				IFile inputFile = ((FileEditorInput)editorInputObject).getFile();
				fSelectedItem = model.getRelatedElement(inputFile);
			}
		}
	}
}
