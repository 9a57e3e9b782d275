/*
 * Puts the editor's gotoMatchingBracket behind a JFace action with a label from the editor
 * messages. run() only forwards the call.
 */
package com.weldero.oclipse.ui.editor.actions;

import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;
import com.weldero.oclipse.ui.editor.OScriptEditorMessages;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.Action;

/**
 * Menu action that forwards to the editor's matching-bracket jump. It is always enabled.
 */
public class GotoMatchingBracketAction extends Action {

	private final AbstractOclipseTextEditor fEditor;

	public GotoMatchingBracketAction(AbstractOclipseTextEditor editor) {
		super(OScriptEditorMessages.Editor_GotoMatchingBracket_label);
		// A null editor fails here, at construction, not on the first run.
		Assert.isNotNull(editor);
		fEditor = editor;
		setEnabled(true);
	}

	@Override
	public void run() {
		fEditor.gotoMatchingBracket();
	}
}
