/*
 * Checks that RunScriptHandler's enablement follows the selection in the context it is given, not
 * a selection seen earlier.
 */
package com.weldero.oclipse.ui.handlers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISources;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.junit.jupiter.api.Test;

public class RunScriptHandlerTest {

	private static <T> T stub(Class<T> type) {
		// Every proxy method returns null, so a stub only suits calls with an object or void
		// return type.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> null));
	}

	private static EvaluationContext context(Object part, Object selection) {
		// The active part and the active editor are the same object, set beside the given current
		// selection.
		EvaluationContext context = new EvaluationContext(null, new Object());
		context.addVariable(ISources.ACTIVE_PART_NAME, part);
		context.addVariable(ISources.ACTIVE_EDITOR_NAME, part);
		context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, selection);
		return context;
	}

	@Test
	public void fileSelectedEarlierIsNotRunFromAnotherEditor() {
		RunScriptHandler handler = new RunScriptHandler();
		handler.setEnabled(context(new ContentOutline(), new StructuredSelection(stub(IFile.class))));
		assertTrue(handler.isEnabled());

		// Now an editor is active with an empty selection, and the file selected in the outline
		// before must not keep the handler enabled.
		handler.setEnabled(context(stub(IEditorPart.class), StructuredSelection.EMPTY));
		assertFalse(handler.isEnabled());
	}
}
