/*
 * Checks that a string marked to be ignored gets a non-NLS tag at the end of its source line.
 */
package com.weldero.oclipse.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ExternalizeStringsCandidateStringTest {

	@Test
	public void ignoredStringGetsItsNonNlsTagAtTheEndOfTheLine() {
		String source = "package demo\n\npublic object Obj\n\tpublic List fWords = { 'a', 'b' }\nend\n";
		ExternalizeStringsCandidateString candidate = new ExternalizeStringsCandidateString(null, 4,
				source.indexOf("'b'"), "'b'");
		candidate.setValue(ExternalizeStringsCandidate.Column.CHECK_BOX, true);

		assertEquals(source.replace("'b' }", "'b' }//$NON-NLS-2$"), candidate.updateDocument(source));
	}
}
