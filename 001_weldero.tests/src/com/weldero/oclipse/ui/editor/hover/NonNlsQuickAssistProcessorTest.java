/*
 * Turns on the non-externalized string check, opens an object with two string literals and applies
 * a quick assist at the second one. The processor's static lookups serve two purposes: they wait
 * for the annotation on 'two' and they imitate a hover over 'one'. The test therefore shows that
 * the tag follows the invocation offset rather than the last hovered string.
 */
package com.weldero.oclipse.ui.editor.hover;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;
import com.weldero.oclipse.ui.editor.OScriptSourceEditorTest;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.TextInvocationContext;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

public class NonNlsQuickAssistProcessorTest {

	private static final String SOURCE = "package demo\n\npublic object Obj inherits demo::Root\n\n"
			+ "\tpublic function Integer Foo()\n\t\tString a = 'one'\n\t\tString b = 'two'\n\t\treturn 1\n\tend\n\nend\n";

	/**
	 * Ctrl+1 on the second string after a hover over the first one.
	 */
	@Test
	public void nonNlsFixTagsTheLineOfTheQuickAssist() throws Exception {
		OclipsePlugin.getDefault().getPreferenceStore().setValue("oscript.pref.xlate.checkNonNlsStrings", true);
		try {
			AbstractOclipseTextEditor editor = OScriptSourceEditorTest.open("Quick.os", SOURCE,
					"com.weldero.oclipse.ui.editor.OScriptSourceEditor");
			int two = SOURCE.indexOf("'two'");
			OScriptSourceEditorTest.waitFor(() -> NonNlsQuickAssistProcessor.annotationRegionAtOffset(two) != null);
			NonNlsQuickAssistProcessor.annotationStringAtOffset(SOURCE.indexOf("'one'"));

			IDocument document = OScriptSourceEditorTest.document(editor);
			// Offset two + 2 lies inside 'two'. The context has no viewer, and the second proposal
			// is applied to the live document.
			new NonNlsQuickAssistProcessor().computeQuickAssistProposals(new TextInvocationContext(null, two + 2, 0))[1]
					.apply(document);

			assertTrue(document.get().contains("\t\tString b = 'two' //$NON-NLS-1$\n"), document.get());
		} finally {
			// This class has no @AfterEach, so finally both resets the preference and closes the
			// editor.
			OclipsePlugin.getDefault().getPreferenceStore().setToDefault("oscript.pref.xlate.checkNonNlsStrings");
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		}
	}
}
