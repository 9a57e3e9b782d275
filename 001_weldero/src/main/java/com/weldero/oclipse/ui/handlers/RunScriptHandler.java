/*
 * Runs or debugs an OScript feature or an ad hoc script file chosen in the active editor, or
 * selected in the module view, OScript explorer or outline. setEnabled reads the evaluation
 * context and stores the target in three fields. isEnabled and execute read those same fields, so
 * execute acts on whatever the last setEnabled call recorded. A script feature takes priority;
 * failing that, the file behind a script feature editor is saved and run, or else a selected file
 * is run through RunScriptUtil.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.ui.editor.OScriptSourceEditor;
import com.weldero.oclipse.ui.editor.ScriptFeatureEditor;
import com.weldero.oclipse.ui.editor.WebLingoEditor;
import com.weldero.oclipse.ui.navigator.OScriptExplorerView;
import com.weldero.oclipse.ui.util.RunScriptUtil;
import com.weldero.oclipse.ui.view.module.ModuleView;

import java.io.IOException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISources;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.views.contentoutline.ContentOutline;

public class RunScriptHandler extends AbstractHandler
{
	private IScriptFeature	fScriptFeature;
	private IFile			fSelectedFile;
	private IEditorPart activeEditor;

	@Override
	public void setEnabled(Object evaluationContext)
	{
		super.setEnabled(evaluationContext);
		// The selected file is cleared on every update; only the view-selection branch can set it
		// again.
		fSelectedFile = null;

		Object activePart = HandlerUtil.getVariable(evaluationContext, ISources.ACTIVE_PART_NAME);

		// In an editor, only a script feature editor supplies the feature to run.
		if (activePart instanceof IEditorPart)
		{
			Object activeEditorObject = HandlerUtil.getVariable(evaluationContext, ISources.ACTIVE_EDITOR_NAME);
			if (activeEditorObject instanceof OScriptSourceEditor)
				activeEditor = (OScriptSourceEditor) activeEditorObject;
			else if (activeEditorObject instanceof ScriptFeatureEditor)
				activeEditor = (ScriptFeatureEditor) activeEditorObject;
			else if (activeEditorObject instanceof WebLingoEditor)
				activeEditor = (WebLingoEditor) activeEditorObject;
			else
				activeEditor = null;
			
			// When a script feature editor returns a feature, execute takes the feature path; the
			// save-and-run-file path is used only if that editor returns no feature.
			if (activeEditor instanceof ScriptFeatureEditor)
				fScriptFeature = ((ScriptFeatureEditor) activeEditor).getScriptFeature();
			else
				fScriptFeature = null;
		}
		else if (activePart instanceof ModuleView || activePart instanceof OScriptExplorerView
				|| activePart instanceof ContentOutline)
		{
			activeEditor = null;
			Object selection = HandlerUtil.getVariable(evaluationContext, ISources.ACTIVE_CURRENT_SELECTION_NAME);
			if (selection instanceof StructuredSelection)
			{
				Object element = ((StructuredSelection) selection).getFirstElement();

				// Only the first selected element counts; a feature and a file are mutually
				// exclusive, and any other element clears both.
				if (element instanceof IScriptFeature)
				{
					fScriptFeature = (IScriptFeature) element;
					fSelectedFile = null;
				}
				else if (element instanceof IFile)
				{
					fScriptFeature = null;
					fSelectedFile = (IFile) element;
				}
				else
				{
					fScriptFeature = null;
					fSelectedFile = null;
				}
			}
			else
			{
				fScriptFeature = null;
			}
		}
		else
		{
			activeEditor = null;
			fScriptFeature = null;
		}
	}

	@Override
	public boolean isEnabled()
	{
		// These instanceof tests act as null checks, since each field only ever holds its declared
		// type or null.
		if (fScriptFeature instanceof IScriptFeature)
			return true;
		if (activeEditor instanceof ScriptFeatureEditor)
			return true;
		if (fSelectedFile instanceof IFile)
			return true;
		return false;
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		// See if we're running in debug mode or in run mode.
		boolean debug = Boolean.valueOf(event
				.getParameter("com.weldero.oclipse.runScript.debug"));
		// Boolean.valueOf gives true only for the text "true", ignoring case, so a missing debug
		// parameter means a plain run.
		if (fScriptFeature != null)
		{
			if (debug)
				RunScriptUtil.debugScriptFeature(fScriptFeature);
			else
				RunScriptUtil.runScriptFeature(fScriptFeature);
		}
		else
		{
			IFile file = null;
			if (activeEditor instanceof ScriptFeatureEditor)
			{
				// Saving first, with no progress monitor, makes the run use the editor's current
				// text as written to the file.
				activeEditor.doSave(null);
				IEditorInput input = activeEditor.getEditorInput();
				file = input.getAdapter(IFile.class);	
			}
			else if (fSelectedFile instanceof IFile)
			{
				file = fSelectedFile;
			}
			if (file != null)
				try
				{
					RunScriptUtil.runAdHocScript(file, debug);
				} catch (IOException | CoreException e) {
					OclipsePlugin.logAndShowError("Run OScript", "There was an error running the script.  See the error log for details.", e);
				}
			else 
				OclipsePlugin.showErrorDialog("Run OScript", "Could not find this script file.");
		}
		return null;
	}
}
