/*
 * Opens a WebLingo page and checks one partition: the text between backticks at .fTitle must be an
 * OScript long string.
 */
package com.weldero.oclipse.ui.editor;

import static com.weldero.oclipse.ui.editor.OScriptSourceEditorTest.document;
import static com.weldero.oclipse.ui.editor.OScriptSourceEditorTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jface.text.TextUtilities;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A WebLingo page opens in its editor with the OScript partitions it is coloured by.
 */
public class WebLingoEditorTest {

	@AfterEach
	public void closeEditors() {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
	}

	@Test
	public void pageOpensWithOScriptPartitions() throws Exception {
		// The page mixes HTML with a backtick-quoted .fTitle and ;; lines, and only the backtick
		// region is checked.
		String source = "<p>`.fTitle`</p>\n;;if .fShow\n<b>\"x\"</b>\n;;end\n";
		AbstractOclipseTextEditor editor = open("page.html", source, "com.weldero.oclipse.ui.editor.WebLingoEditor");

		// The test reads the content type right after opening, without waiting for a parse.
		assertEquals("__oscript_long_string", TextUtilities.getContentType(document(editor),
				"__oscript_partitioning", source.indexOf(".fTitle"), false));
	}
}
