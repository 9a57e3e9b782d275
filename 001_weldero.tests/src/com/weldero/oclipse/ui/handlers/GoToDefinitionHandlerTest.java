/*
 * Opens OBJECT, waits for its parse tree, places the caret in the count of the return line and
 * runs Go To Definition.
 */
package com.weldero.oclipse.ui.handlers;

import static com.weldero.oclipse.ui.editor.OScriptSourceEditorTest.OBJECT;
import static com.weldero.oclipse.ui.editor.OScriptSourceEditorTest.open;
import static com.weldero.oclipse.ui.editor.OScriptSourceEditorTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;

import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Go To Definition: from a use of a local variable to its declaration.
 */
public class GoToDefinitionHandlerTest {

	@AfterEach
	public void closeEditors() {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
	}

	@Test
	public void goesFromAUseToTheDeclaration() throws Exception {
		AbstractOclipseTextEditor editor = open("Obj.os", OBJECT, "com.weldero.oclipse.ui.editor.OScriptSourceEditor");
		waitFor(() -> editor.getAST() != null);
		// indexOf("count\n") finds the count in return count, and + 2 puts the caret inside the
		// word. The expected offset is the first count, in the Integer count declaration.
		editor.selectAndReveal(OBJECT.indexOf("count\n") + 2, 0);

		GoToDefinitionHandler handler = new GoToDefinitionHandler();
		// The handler is given the editor site's current evaluation state through setEnabled
		// before execute runs with no event.
		handler.setEnabled(editor.getSite().getService(IHandlerService.class).getCurrentState());
		handler.execute(null);

		assertEquals(OBJECT.indexOf("count"), ((ITextSelection) editor.getSelectionProvider().getSelection()).getOffset());
	}
}
