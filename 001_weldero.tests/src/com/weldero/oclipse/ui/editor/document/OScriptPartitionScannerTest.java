/*
 * Runs the document setup on a source that holds one sample of each partition kind, and checks the
 * content type at the first occurrence of a text from each sample.
 */
package com.weldero.oclipse.ui.editor.document;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextUtilities;
import org.junit.jupiter.api.Test;

/**
 * The partitions the editors colour, hover, format and auto-edit by.
 */
public class OScriptPartitionScannerTest {

	private static final String SOURCE = "x = 1 // c\n" + "/* m\n m */\n" + "/** d */\n" + "#ifdef X\n"
			+ "s = 'it''s'\n" + "t = \"a // b\"\n" + "u = `l\nl`\n" + "o = #'A::B'#\n" + "/**/\nv = 2 /* e */\n";

	private static String typeAt(IDocument document, String text) throws Exception {
		return TextUtilities.getContentType(document, "__oscript_partitioning", SOURCE.indexOf(text), false);
	}

	@Test
	public void setupPartitionsEachKindOfText() throws Exception {
		IDocument document = new Document(SOURCE);
		new OScriptDocumentSetupParticipant().setup(document);

		assertEquals(IDocument.DEFAULT_CONTENT_TYPE, typeAt(document, "x = 1"));
		assertEquals("__oscript_singleline_comment", typeAt(document, "// c"));
		assertEquals("__oscript_multiline_comment", typeAt(document, " m */"));
		assertEquals("__oscript_documentation_comment", typeAt(document, "/** d"));
		assertEquals("__oscript_preprocessor", typeAt(document, "X\n"));
		assertEquals("__oscript_single_quote_string", typeAt(document, "it''s"));
		assertEquals("__oscript_double_quote_string", typeAt(document, "// b"));
		assertEquals("__oscript_long_string", typeAt(document, "l`"));
		assertEquals("__oscript_hash_quoted_name", typeAt(document, "::B"));
		assertEquals(IDocument.DEFAULT_CONTENT_TYPE, typeAt(document, "v = 2"));
	}
}
