package com.weldero.oclipse.ui.editor.document;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.junit.jupiter.api.Test;

/**
 * Indentation as code is typed (needs the plug-in's auto edit preferences, on by default).
 */
public class OScriptIndentAutoEditStrategyTest {

	/**
	 * Types text at the end of the document and returns the document as the edit leaves it.
	 */
	private static String type(String before, String typed) throws Exception {
		IDocument document = new Document(before);
		new OScriptDocumentSetupParticipant().setup(document);
		DocumentCommand command = new DocumentCommand() {
		};
		command.doit = true;
		command.offset = before.length();
		command.text = typed;
		new OScriptIndentAutoEditStrategy().customizeDocumentCommand(document, command);
		document.replace(command.offset, command.length, command.text);
		return document.get();
	}

	@Test
	public void newLineAfterABlockOpenerIsIndented() throws Exception {
		assertEquals("\tif x\n\t\t", type("\tif x", "\n"));
	}

	@Test
	public void endMovesBackToItsOpener() throws Exception {
		assertEquals("\tif x\n\t\ty()\n\tend", type("\tif x\n\t\ty()\n\t\ten", "d"));
	}

	@Test
	public void caseStaysInsideItsSwitch() throws Exception {
		assertEquals("switch x\n\tcase 1\n\tend\n\tcase", type("switch x\n\tcase 1\n\tend\n\t\tcas", "e"));
	}
}
