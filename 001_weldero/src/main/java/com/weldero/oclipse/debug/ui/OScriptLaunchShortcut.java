/*
 * Starts an ad hoc script run either from a tree-view selection or from an open script feature
 * editor. Both entry points reduce to the private launch(IFile, String), which passes
 * RunScriptUtil a flag saying whether the mode is "debug". Any failure is logged and shown to the
 * user in an error dialog.
 */
package com.weldero.oclipse.debug.ui;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.ui.editor.ScriptFeatureEditor;
import com.weldero.oclipse.ui.util.RunScriptUtil;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;

/**
 * Launch shortcut that runs or debugs a script file as an ad hoc script.
 * 
 */
public class OScriptLaunchShortcut implements ILaunchShortcut {
	
	@Override
	public void launch(ISelection selection, String mode) {
		// Only tree selections are handled, and only their first element is used. Other elements
		// of a multi-selection, and non-file elements, are ignored.
		if (selection instanceof TreeSelection) {
			TreeSelection treeSelect = (TreeSelection) selection;
			Object obj = treeSelect.getFirstElement();
			if (obj instanceof IFile && null != obj) {
				launch((IFile) obj, mode);
			}
		}
	}

	@Override
	public void launch(IEditorPart editor, String mode) {
        // Editors of any other type do nothing.
        if (editor instanceof ScriptFeatureEditor) {
        	IEditorInput input = editor.getEditorInput();
        	IFile file = input.getAdapter(IFile.class);
        	if (file != null) {
        		// The editor is saved first, with no progress monitor, so the run uses its current
        		// contents rather than the last saved copy.
        		editor.doSave(null);
        		launch(file, mode);
        	}
        }
	}
	
	private void launch(IFile file, String mode) {
		// Any mode other than "debug", such as "run", launches without debugging.
		boolean debugMode = "debug".equals(mode);
		try {
			RunScriptUtil.runAdHocScript(file, debugMode);
		} catch (CoreException e) {
			OclipsePlugin.logAndShowError(com.weldero.oclipse.Messages
					.getString("OScriptLaunchShortcut_title"), com.weldero.oclipse.Messages
					.getString("OScriptLaunchShortcut_errorRunningScript"), e);
		} catch (IOException e) {
			// Both exception types report the same title and message; only the attached exception
			// differs.
			OclipsePlugin.logAndShowError(com.weldero.oclipse.Messages
					.getString("OScriptLaunchShortcut_title"), com.weldero.oclipse.Messages
					.getString("OScriptLaunchShortcut_errorRunningScript"), e);
		}
	}

}
