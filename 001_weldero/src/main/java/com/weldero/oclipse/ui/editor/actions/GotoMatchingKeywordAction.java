/*
 * Wraps one editor command as a JFace action. The editor is fixed when the action is built, and
 * each run forwards to that editor's gotoMatchingKeyword method.
 */
package com.weldero.oclipse.ui.editor.actions;

import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;
import com.weldero.oclipse.ui.editor.OScriptEditorMessages;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.Action;

public class GotoMatchingKeywordAction extends Action
 {
	/**
	 * This action id {@value}.
	 */
	public static final String GOTO_MATCHING_KEYWORD = "com.weldero.oclipse.ui.editor.goto.matching.keyword"; //$NON-NLS-1$
	private final AbstractOclipseTextEditor fEditor;

	public GotoMatchingKeywordAction(AbstractOclipseTextEditor editor){
		super(OScriptEditorMessages.Editor_GotoMatchingKeyword_label);
		// A null editor fails here, when the action is built, rather than later when it first
		// runs.
		Assert.isNotNull(editor);
		fEditor = editor;
        setEnabled(true);
	}
	
	@Override
	public void run() {

        fEditor.gotoMatchingKeyword();
	}
}
