/*
 * Formats O-Script source one queued partition at a time. formatterStarts appends the context's
 * partition to a queue and records the document, and format removes the oldest queued partition,
 * widens it to whole lines and runs every OScriptFormatter pass over it. formatterStops clears the
 * queue and the document. Each pass reformats the current full document text within the region and
 * applies its edit while the partitioners are detached, so later passes see the output of earlier
 * ones.
 */
package com.weldero.oclipse.ui.editor.formatter;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.IHLogger;

import java.util.LinkedList;
import java.util.Map;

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
 * Format O-Script source for the editor source formatter. Operates on the
 * smallest selection containing the focus.
 */
public class OScriptFormattingStrategy extends
		ContextBasedFormattingStrategy {
	/** Handle for log messages */
	private static final IHLogger log = HLogger.getLogger();
	
	/**
	 * Partitions queued for formatting.
	 */
	private LinkedList<TypedPosition> fPartitions;

	/**
	 * The document being formatted.
	 */
	private IDocument fDocument;

	/**
	 * Creates a new formatting strategy.
	 */
	public OScriptFormattingStrategy() {
		// The queue is first in, first out: each formatterStarts appends at the end and each
		// format removes from the front, so calls pair up in the order they were started.
		fPartitions = new LinkedList<TypedPosition>();
	}

	/*
	 * @see IFormattingStrategy#format()
	 */
	@Override
	public void format() {
        try {
			super.format();
	
			TypedPosition formatSelection = fPartitions.removeFirst();

			if (fDocument == null || formatSelection == null) {
				return;
			}
	
			OScriptFormatter formatter = OScriptFormatter.create()
					.setLineDelimiter(TextUtilities.getDefaultLineDelimiter(fDocument))
					.setPreferences(getPreferences());

			// Extend the selection to whole lines.
			int startLine = fDocument.getLineOfOffset(formatSelection.getOffset());
			// The last character of the selection sits at offset + length - 1. For example, offset
			// 10 with length 5 covers offsets 10 to 14, so the line holding offset 14 is the stop
			// line.
			int stopLine = fDocument.getLineOfOffset(formatSelection.getOffset() + formatSelection.getLength() - 1);

			OScriptFormatter.FormatPass[] formatPass = OScriptFormatter.FormatPass.values();
			for (OScriptFormatter.FormatPass pass : formatPass) {
				Map<String, IDocumentPartitioner> partitioners = null;
				try {
					// The region is recomputed on every pass from the fixed line numbers, because
					// the previous pass's edit may have changed those lines' offsets and lengths.
					int formatStart = fDocument.getLineOffset(startLine);
					int formatLength = fDocument.getLineOffset(stopLine) + fDocument.getLineLength(stopLine) - formatStart;
					formatter.setFormatRegion(formatStart, formatLength);
					formatter.setInput(fDocument.get());
					TextEdit result = formatter.reformat(pass);
					if (result != null) {
						// Detach the document partitioners while the edit is applied.
						partitioners = TextUtilities.removeDocumentPartitioners(fDocument);
						result.apply(fDocument);
					}
				} catch (Exception e) {
					// A failure in one pass is logged, and the loop goes on with the next pass.
					log.error(e);
				} finally {
					if (partitioners != null) {
						// restore the partitioners
						TextUtilities.addDocumentPartitioners(fDocument, partitioners);
					}
				}
			}
		} catch (BadLocationException e) {
			// Only the line lookups made before the pass loop reach this handler, so a bad
			// selection skips all passes.
			log.error(e);
			return;
		}

	}

	/*
	 * @see IFormattingStrategy#formatterStarts(IFormattingContext)
	 */
	@Override
	public void formatterStarts(final IFormattingContext context) {
		super.formatterStarts(context);
		fPartitions.addLast((TypedPosition) context.getProperty(FormattingContextProperties.CONTEXT_PARTITION));
		fDocument = (IDocument) context.getProperty(FormattingContextProperties.CONTEXT_MEDIUM);
	}

	/*
	 * @see IFormattingStrategy#formatterStops()
	 */
	@Override
	public void formatterStops() {
		super.formatterStops();
		fPartitions.clear();
		fDocument = null;
	}
}
