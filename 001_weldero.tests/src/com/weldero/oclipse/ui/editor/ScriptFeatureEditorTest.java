/*
 * Opens an extensionless file named Run in the script editor and checks that it gets a parse tree
 * and a single-line comment partition at //.
 */
package com.weldero.oclipse.ui.editor;

import static com.weldero.oclipse.ui.editor.OScriptSourceEditorTest.document;
import static com.weldero.oclipse.ui.editor.OScriptSourceEditorTest.open;
import static com.weldero.oclipse.ui.editor.OScriptSourceEditorTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.jface.text.TextUtilities;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A script opens in the script editor, partitioned and parsed. Script features are files
 * without extension, so no registered document setup reaches them.
 */
public class ScriptFeatureEditorTest {

	@AfterEach
	public void closeEditors() {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
	}

	@Test
	public void scriptOpensWithPartitionsAndAST() throws Exception {
		String source = "Integer x = 1 // one\necho(x)\n";
		AbstractOclipseTextEditor editor = open("Run", source, "com.weldero.oclipse.ui.editor.OScriptEditor");
		// The AST may not be ready when open returns, so the test polls for it first.
		waitFor(() -> editor.getAST() != null);

		assertNotNull(editor.getAST().getRootElement());
		// The lookup is at the // that follows "Integer x = 1 ", so the comment partition must
		// begin at the marker itself.
		assertEquals("__oscript_singleline_comment", TextUtilities.getContentType(document(editor),
				"__oscript_partitioning", source.indexOf("//"), false));
	}
}
