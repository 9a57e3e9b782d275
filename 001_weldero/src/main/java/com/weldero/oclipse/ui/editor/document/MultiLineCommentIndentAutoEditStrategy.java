package com.weldero.oclipse.ui.editor.document;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextUtilities;

/**
 * Automatically adds asterisks to multi-line comments when using the enter key
 * 
 *
 */
public class MultiLineCommentIndentAutoEditStrategy extends AbstractOScriptAutoEditStrategy
		implements IAutoEditStrategy {

	/**
	 * Adjusts the current {@code DocumentCommand} to add a asterisk to multi
	 * line comment patch lines.
	 * 
	 * @param d the document
	 * @param c the document command
	 */
	private void autoIndentAfterNewLine(IDocument d, DocumentCommand c) {
		// Does nothing for offset -1 or an empty document.
		if (c.offset == -1 || d.getLength() == 0) {
			return;
		}
		try {
			// delPos is at least 0, because customizeDocumentCommand already checked endsWith.
			int delPos = TextUtilities.endsWith(d.getLegalLineDelimiters(), c.text);
			String delimiter = d.getLegalLineDelimiters()[delPos];
			// At the end of the document the previous character is used, keeping the lookups in
			// range. Example: with length 10 and offset 10, p is 9.
			int p = (c.offset == d.getLength() ? c.offset - 1 : c.offset);
			IRegion info = d.getLineInformationOfOffset(p);
			int start = info.getOffset();
			String lineInfo = d.get(p, info.getLength() - (p - start));
			int end = findEndOfWhiteSpace(d, start, c.offset);
			boolean isFirstLine = d.get(end, 2).equals("/*");
			StringBuilder buf = new StringBuilder(c.text);
			if (end > start) {
				buf.append(d.get(start, end - start));
			}
			if (isFirstLine) {
				buf.append(" ");
			}
			/*
			 * If the rest of the line has no asterisk, add one
			 */
			if (!lineInfo.contains("*") && this.isAutoIndentComment()) {
				buf.append("* ");
			}
			c.caretOffset = c.offset + buf.length();
			c.shiftsCaret = false;

			/*
			 * If the comment isn't closed yet, close it on the next line
			 */
			if (this.isNewComment(d, p) && this.isAutoCloseComment()) {
				buf.append(delimiter);
				buf.append(d.get(start, end - start));
				buf.append(" */");
			}
			c.text = buf.toString();

		} catch (BadLocationException e) {
		}
	}

	/**
	 * Perform the customization on the {@code DocumentCommand}.
	 */
	@Override
	public void customizeDocumentCommand(IDocument d, DocumentCommand c) {
		// Only pure inserts that replace nothing and end with a line delimiter are handled.
		if (this.isEnabled() && c.length == 0 && c.text != null
				&& TextUtilities.endsWith(d.getLegalLineDelimiters(), c.text) != -1) {

			this.autoIndentAfterNewLine(d, c);
		}
	}

	/**
	 * Check whether the comment partition at {@code offset} is not closed yet.
	 * 
	 * @param document the document being processed
	 * @param offset the offset inside the comment
	 * @return {@code true} if the comment does not end with the closing marker
	 */
	private boolean isNewComment(IDocument document, int offset) throws BadLocationException {
		ITypedRegion partition = TextUtilities
				.getPartition(document, "__oscript_partitioning", offset, false);
		String c = document.get(partition.getOffset(), partition.getLength()).trim();
		boolean isClosed = c.endsWith("*/");
		return !isClosed;
	}

}
