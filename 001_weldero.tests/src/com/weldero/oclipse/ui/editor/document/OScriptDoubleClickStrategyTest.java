/*
 * Checks which word a double-click selects in code text.
 */
package com.weldero.oclipse.ui.editor.document;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Region;
import org.junit.jupiter.api.Test;

public class OScriptDoubleClickStrategyTest {

	@Test
	public void codeWordIncludesDollarAndUnderscore() {
		IDocument document = new Document("x = $Kernel_1.Foo");
		OScriptDoubleClickStrategy strategy = new OScriptDoubleClickStrategy(IDocument.DEFAULT_CONTENT_TYPE);

		// Offset 7 is the r of $Kernel_1. The word runs from the $ at 4 for 9 characters and stops
		// at the dot.
		assertEquals(new Region(4, 9), strategy.findWord(document, 7));
	}
}
