package com.weldero.oclipse.ui.editor.formatter;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.IHLogger;

import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.TypedPosition;
import org.eclipse.jface.text.formatter.ContextBasedFormattingStrategy;
import org.eclipse.jface.text.formatter.FormattingContextProperties;
import org.eclipse.jface.text.formatter.IFormattingContext;
import org.eclipse.text.edits.TextEdit;

/**
 * Formats comments for the editor source formatter. Operates on a single
 * comment.
 */
public class OScriptCommentFormattingStrategy extends
		ContextBasedFormattingStrategy {
	/** Handle for log messages */
	private static final IHLogger log = HLogger.getLogger();
	
	/** Source to apply the edits */
	private IDocument fDocument;

	/** The partition describing the comment */
	private TypedPosition fCommentPosition;

	/** The comment content */
	private String fComment;

	/** The line delimiter. */
	private String fLineDel;

	@Override
	public void format() {
		super.format();

		// These fields are set by formatterStarts. After a BadLocationException there, the
		// document and position are null, so these assertions fail.
		Assert.isNotNull(fDocument);
		Assert.isNotNull(fCommentPosition);
		Assert.isNotNull(fComment);

		Map<String, IDocumentPartitioner> partitioners = null;

		try {
			OScriptFormatter formatter = OScriptFormatter.create()
					.setLineDelimiter(TextUtilities.getDefaultLineDelimiter(fDocument))
					.setPreferences(getPreferences());

			TextEdit result = formatter.reformatComment(fCommentPosition, fComment, fLineDel);
			if (result != null) {
				// Detach the document partitioners while the edit is applied.
				partitioners = TextUtilities.removeDocumentPartitioners(fDocument);
				result.apply(fDocument);
			}
		} catch (Exception e) {
			log.error(e);
		} finally {
			// The partitioners map is non-null only once they have been detached. This reattaches
			// them whether apply succeeded or threw.
			if (partitioners != null) {
				// restore the partitioners
				TextUtilities.addDocumentPartitioners(fDocument, partitioners);
			}
		}
	}

	/**
	 * Set up the internal data for this formatting session.
	 */
	@Override
	public void formatterStarts(IFormattingContext context) {
		super.formatterStarts(context);
		try {
			boolean isDoc = (Boolean) context.getProperty(FormattingContextProperties.CONTEXT_DOCUMENT);
			fDocument = (IDocument) context.getProperty(FormattingContextProperties.CONTEXT_MEDIUM);
			fCommentPosition = (TypedPosition) context.getProperty(FormattingContextProperties.CONTEXT_PARTITION);
			// Extend the comment position to whole lines
			int startLine = fDocument.getLineOfOffset(fCommentPosition.getOffset());
			// This uses the end offset, one past the last comment character. A comment that ends
			// with its line delimiter therefore also pulls in the following line.
			int stopLine = fDocument.getLineOfOffset(fCommentPosition.getOffset() + fCommentPosition.getLength());
			int offset = fDocument.getLineOffset(startLine);
			// The length runs through the stop line's delimiter. Example: start line at 10, stop
			// line at 30 with length 12, gives length 30 + 12 - 10 = 32.
			int length = fDocument.getLineOffset(stopLine) + fDocument.getLineLength(stopLine) - offset;

			// This widens the TypedPosition taken from the context in place.
			fCommentPosition.setOffset(offset);
			fCommentPosition.setLength(length);

			// The comment text is read from the widened range, so it always begins at a line
			// start.
			fComment = fDocument.get(fCommentPosition.getOffset(), fCommentPosition.getLength());
			if (!isDoc) {
				fLineDel = TextUtilities.getDefaultLineDelimiter(fDocument);
			} else {
				fLineDel = null;	// set to process all lines.
			}

		} catch(BadLocationException e) {
			log.error(e);
			fDocument = null;
			fCommentPosition = null;
			fComment = ""; //$NON-NLS-1$
		}
	}

	/**
	 * Tear down the internal data structures.
	 */
	@Override
	public void formatterStops() {
		super.formatterStops();

		// These are cleared so a later session cannot format with a stale document or position.
		// fLineDel is set again on every start.
		fDocument = null;
		fCommentPosition = null;
		fComment = null;
	}
}
