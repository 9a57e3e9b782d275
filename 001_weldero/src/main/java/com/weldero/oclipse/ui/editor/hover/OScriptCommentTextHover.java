package com.weldero.oclipse.ui.editor.hover;

import org.eclipse.jface.text.DefaultTextHover;
import org.eclipse.jface.text.source.ISourceViewer;

/**
 * Hover for comments: shows the messages of the annotations under the mouse, such as the
 * spelling problems that OScriptSpellingReconcileStrategy reports in comments.
 */
public class OScriptCommentTextHover extends DefaultTextHover {

	public OScriptCommentTextHover(ISourceViewer sourceViewer) {
		super(sourceViewer);
	}
}
