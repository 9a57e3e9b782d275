/*
 * Runs the basic formatting pass over an object whose script block does not parse, and checks the
 * indentation of the result.
 */
package com.weldero.oclipse.ui.editor.formatter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

public class OScriptFormatterTest {

	/**
	 * "x = )" does not parse, so the formatter finds the script block from the tokens alone.
	 */
	@Test
	public void scriptBodyIsIndentedWhenTheSourceDoesNotParse() throws Exception {
		String source = "package demo\n\npublic object Obj inherits demo::Root\n\nscript Run\nx = )\nendscript\n\nend\n";
		Document document = new Document(source);

		OScriptFormatter.create().setInput(source).setLineDelimiter("\n").setPreferences(new HashMap<>())
				.setFormatRegion(0, source.length()).reformat(OScriptFormatter.FormatPass.BASIC).apply(document);

		// Both script and endscript must sit one tab in, and the unparsable line must sit two tabs
		// in, kept as written.
		assertTrue(document.get().contains("\tscript Run\n\t\tx = )\n\tendscript\n"), document.get());
	}
}
