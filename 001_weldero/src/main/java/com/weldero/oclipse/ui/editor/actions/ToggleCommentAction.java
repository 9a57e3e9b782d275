package com.weldero.oclipse.ui.editor.actions;

import java.util.ResourceBundle;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Comments or uncomments the lines touched by the selection. When every such line starts, after
 * its indentation, with a comment prefix ("//"), the prefixes are removed; otherwise one is added
 * to each line. A blank line counts as uncommented.
 */
public class ToggleCommentAction extends TextEditorAction {

	private String[] fPrefixes = new String[0];

	public ToggleCommentAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
		super(bundle, prefix, editor);
	}

	/**
	 * Takes the comment prefixes the configuration gives the viewer for code.
	 */
	public void configure(ISourceViewer sourceViewer, SourceViewerConfiguration configuration) {
		fPrefixes = configuration.getDefaultPrefixes(sourceViewer, IDocument.DEFAULT_CONTENT_TYPE);
	}

	@Override
	public void run() {
		ITextEditor editor = getTextEditor();
		if (editor == null || !validateEditorInputState()) {
			return;
		}
		ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		int operation = isCommented(document, selection) ? ITextOperationTarget.STRIP_PREFIX : ITextOperationTarget.PREFIX;
		ITextOperationTarget target = editor.getAdapter(ITextOperationTarget.class);
		if (target != null && target.canDoOperation(operation)) {
			target.doOperation(operation);
		}
	}

	/**
	 * A selection that ends at the start of a line leaves that line out, as the viewer's prefix
	 * operations do.
	 */
	private boolean isCommented(IDocument document, ITextSelection selection) {
		try {
			int last = document.getLineOfOffset(selection.getOffset() + Math.max(selection.getLength() - 1, 0));
			for (int i = document.getLineOfOffset(selection.getOffset()); i <= last; i++) {
				IRegion line = document.getLineInformation(i);
				if (TextUtilities.startsWith(fPrefixes, document.get(line.getOffset(), line.getLength()).trim()) == -1) {
					return false;
				}
			}
			return true;
		} catch (BadLocationException e) {
			return false;
		}
	}
}
