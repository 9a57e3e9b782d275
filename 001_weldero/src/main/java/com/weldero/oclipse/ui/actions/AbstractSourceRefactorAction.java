/*
 * Base for workbench window action delegates that act on one OScript space object, picked either
 * in a structured view or in the OScript source editor. selectionChanged stores the selection and
 * enables the action only when getSelectedObject resolves an IOSpaceObject. That call also records
 * the selected resource or the active editor in the shared fields. Subclasses implement run and
 * can call openEditorGetDocument, which reuses the recorded editor or opens the recorded file,
 * then returns its document. init must have stored the window before a text selection or an editor
 * open is handled.
 */
package com.weldero.oclipse.ui.actions;

import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.editor.OScriptSourceEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public abstract class AbstractSourceRefactorAction implements
		IWorkbenchWindowActionDelegate {
	/**
	 * Set by init and used to reach the active page for both the text-selection case and opening
	 * an editor.
	 */
	protected IWorkbenchWindow window;
	protected ISelection selection;
	/**
	 * Shared between getSelectedObject and openEditorGetDocument; it is non-null only when the
	 * last resolution came from a text selection.
	 */
	protected IEditorPart editor;
	/**
	 * Set only from a structured selection whose first element is a resource, and it stays set
	 * even when that resource has no related space object.
	 */
	protected IResource selectedReource;
	
	protected IOSpaceObject getSelectedObject(){
		IOScriptModel model = OScriptModelManager.getOScriptModel();
		
		// Cleared on each resolution so that openEditorGetDocument only reuses an editor captured
		// by this same call.
		editor = null;
		
		if ( selection == null )
			return null;

		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection = (IStructuredSelection)selection;
			
			// Only the first element counts, so a multi-selection resolves to its first item.
			Object element = structuredSelection.getFirstElement();
	
			IOScriptElement oscriptElement = null;
			
			if ( element instanceof IResource ){
				
				selectedReource = (IResource) element;
				
				oscriptElement = model.getRelatedElement(selectedReource);
			
				if(oscriptElement instanceof IOSpaceObject)
				{
					return (IOSpaceObject) oscriptElement;
				}
				
			}
		}
		
		// For a text selection, use the object compiled from the active editor
		if ( selection instanceof TextSelection ){
			
			// Needs init to have run, since window is dereferenced here.
			editor = 
				window.getActivePage().getActiveEditor();

			if ( editor instanceof OScriptSourceEditor ){
				IOSpaceObject object = 
					((OScriptSourceEditor)editor).getCompiledObject();
				
				return object;
			}
		}
		
		return null;
	}
	
	/**
	 * The action is enabled exactly when the new selection resolves to a space object; the
	 * resolution also refreshes editor and selectedReource for run.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		
		this.selection = selection;
		
		IOSpaceObject selectedObj = getSelectedObject();

		if ( selectedObj == null )
			action.setEnabled(false);
		else
			action.setEnabled(true);
		
	}

	public abstract void run(IAction action);

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}
	
	/**
	 * Expects getSelectedObject to have run first, so that editor or selectedReource describes the
	 * current selection.
	 */
	protected IDocument openEditorGetDocument() throws CoreException{
		if ((editor == null) && (selectedReource != null)
			&& (selectedReource instanceof IFile)) {
			try {
				editor = IDE.openEditor(this.window.getActivePage(),
						(IFile) selectedReource);
			}
			catch (PartInitException e) {
				// On failure editor stays null, so the null check below throws after the error is
				// shown.
				OclipsePlugin
						.logAndShowError(Messages.OverrideFeaturesAction_unableToOpenFile);
			}

		}

		ITextEditor textEditor = (ITextEditor) editor;

		// Reached with a null editor when the selection held no IFile or when opening it failed.
		if (textEditor == null)
			throw new OclipseCoreException(
					Messages.OverrideFeaturesAction_unableToFindEditor);

		IDocumentProvider dp = textEditor.getDocumentProvider();
		IDocument doc = dp.getDocument(textEditor.getEditorInput());

		return doc;
	}
}
