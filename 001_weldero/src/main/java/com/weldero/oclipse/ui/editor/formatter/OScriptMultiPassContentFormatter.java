/*
 * Hands slave formatting to MultiPassContentFormatter after clamping the requested range so it
 * ends at or before the document's end.
 */
package com.weldero.oclipse.ui.editor.formatter;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.formatter.IFormattingContext;
import org.eclipse.jface.text.formatter.MultiPassContentFormatter;

public class OScriptMultiPassContentFormatter extends
		MultiPassContentFormatter {

	public OScriptMultiPassContentFormatter(String partitioning, String defaultPartitionContentType) {
		super(partitioning, defaultPartitionContentType);
	}

	@Override
	protected void formatSlaves(IFormattingContext context, IDocument master,
			int offset, int length) {

		int fixedLength = length;
		// Clamp the length so the range does not extend past the end of the document.
		if (master.getLength() < offset + length) {
			// For example, with document length 100, offset 90 and length 20 give 10, and offset
			// 120 gives 0 rather than -20.
			fixedLength = Math.max(0, master.getLength() - offset);
		}

		super.formatSlaves(context, master, offset, fixedLength);
	}
}
