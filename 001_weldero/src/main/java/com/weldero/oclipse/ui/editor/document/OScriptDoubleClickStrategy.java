package com.weldero.oclipse.ui.editor.document;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultTextDoubleClickStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

/**
 * Double click in code selects a whole OScript word, the same characters the colouring scanner
 * takes as one word, so "$Kernel" or "_x1" is selected in one piece. Comments and strings keep the
 * platform's word selection.
 */
public class OScriptDoubleClickStrategy extends DefaultTextDoubleClickStrategy {

	private final String fContentType;

	public OScriptDoubleClickStrategy(String contentType) {
		fContentType = contentType;
	}

	@Override
	protected IRegion findWord(IDocument document, int offset) {
		if (!IDocument.DEFAULT_CONTENT_TYPE.equals(fContentType)) {
			return super.findWord(document, offset);
		}
		try {
			int start = offset;
			int end = offset;
			while (start > 0 && Character.isJavaIdentifierPart(document.getChar(start - 1))) {
				start--;
			}
			while (end < document.getLength() && Character.isJavaIdentifierPart(document.getChar(end))) {
				end++;
			}
			return start < end ? new Region(start, end - start) : null;
		} catch (BadLocationException e) {
			return null;
		}
	}
}
