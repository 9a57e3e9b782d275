/*
 * Writes OScript source into a shared EditorTests project, opens it in the source editor, drives
 * the editor's actions and then checks the document text or the caret. Tests that need the parse
 * tree poll with waitFor until getAST is set, while the others act right after opening. Each test
 * reuses the name Obj.os, which open overwrites, and closeEditors discards the editors without
 * saving.
 */
package com.weldero.oclipse.ui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oscript.parser.AST.ObjectDefn;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The OScript source editor in the workbench: partitions and AST, correct indentation, documentation
 * comments, the non-externalized string annotation, and the toggle comment and matching bracket actions.
 * Helpers are shared with the other editor tests.
 */
public class OScriptSourceEditorTest {

	/**
	 * Tests find offsets with indexOf on this text, so each offset lands on the first match.
	 */
	public static final String OBJECT = "package demo\n\npublic object Obj inherits demo::Root\n\n"
			+ "\tpublic function Integer Foo(Integer a)\n" + "\t\tInteger count = f(a, (a))\n" + "\t\tString s = \"hi\"\n"
			+ "\t\treturn count\n" + "\tend\n\nend\n";

	/**
	 * Writes the file into a test project and opens it with the given editor.
	 */
	public static AbstractOclipseTextEditor open(String name, String source, String editorId) throws CoreException {
		// The project lives on across tests, so it is only created when missing, but it is opened
		// on every call.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("EditorTests");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		IFile file = project.getFile(name);
		ByteArrayInputStream in = new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));
		// Overwriting an existing file lets every test start from the given source under the same
		// name.
		if (file.exists()) {
			file.setContents(in, true, false, null);
		} else {
			file.create(in, true, null);
		}
		return (AbstractOclipseTextEditor) IDE.openEditor(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file, editorId);
	}

	/**
	 * Runs the event loop until the condition holds, at most ten seconds.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Returns silently at the deadline and leaves the caller's assertion to fail; it must run
		// on the UI thread, where Display.getCurrent() is not null.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// Dispatches every pending UI event before it sleeps 20 ms and tests the condition
			// again.
			while (Display.getCurrent().readAndDispatch()) {
			}
			Thread.sleep(20);
		}
	}

	public static IDocument document(AbstractOclipseTextEditor editor) {
		return editor.getDocumentProvider().getDocument(editor.getEditorInput());
	}

	@AfterEach
	public void closeEditors() {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
	}

	@Test
	public void opensWithPartitionsAndAST() throws Exception {
		AbstractOclipseTextEditor editor = open("Obj.os", OBJECT, "com.weldero.oclipse.ui.editor.OScriptSourceEditor");
		waitFor(() -> editor.getAST() != null);

		assertTrue(editor.getAST().getRootElement() instanceof ObjectDefn);
		// The lookup is at the opening quote of "hi", which must start the double-quoted string
		// partition.
		assertEquals("__oscript_double_quote_string", TextUtilities.getContentType(document(editor),
				"__oscript_partitioning", OBJECT.indexOf("\"hi"), false));
	}

	@Test
	public void toggleCommentCommentsThenUncommentsTheSelectedLines() throws Exception {
		AbstractOclipseTextEditor editor = open("Obj.os", OBJECT, "com.weldero.oclipse.ui.editor.OScriptSourceEditor");
		int start = OBJECT.indexOf("\t\tInteger count");
		// The selection runs from the Integer count line up to the start of the return line, so
		// two lines are toggled.
		editor.selectAndReveal(start, OBJECT.indexOf("\t\treturn") - start);

		editor.getAction("ToggleComment").run();
		// The // markers go in at column 0, before the tabs, and the second toggle must give back
		// OBJECT exactly.
		assertTrue(document(editor).get().contains("//\t\tInteger count = f(a, (a))\n//\t\tString s"));
		editor.getAction("ToggleComment").run();
		assertEquals(OBJECT, document(editor).get());
	}

	@Test
	public void gotoMatchingBracketJumpsToThePartner() throws Exception {
		AbstractOclipseTextEditor editor = open("Obj.os", OBJECT, "com.weldero.oclipse.ui.editor.OScriptSourceEditor");
		// The caret sits after the '(' of f(. Its partner is the last ')' of (a)), so the expected
		// caret is indexOf("(a))") + 4, past the inner pair.
		editor.selectAndReveal(OBJECT.indexOf("f(") + 2, 0);

		editor.getAction("com.weldero.oclipse.ui.editor.goto.matching.bracket").run();

		int caret = ((ITextSelection) editor.getSelectionProvider().getSelection()).getOffset();
		assertEquals(OBJECT.indexOf("(a))") + 4, caret);
	}

	@Test
	public void correctIndentationIndentsTheBody() throws Exception {
		// Only the return line loses its two tabs, and correcting the whole text must restore
		// them.
		String source = OBJECT.replace("\t\treturn count", "return count");
		AbstractOclipseTextEditor editor = open("Obj.os", source, "com.weldero.oclipse.ui.editor.OScriptSourceEditor");
		editor.selectAndReveal(0, source.length());

		editor.correctIndentation();

		assertTrue(document(editor).get().contains("\n\t\treturn count"));
	}

	@Test
	public void addDocumentationCommentDocumentsTheFunction() throws Exception {
		AbstractOclipseTextEditor editor = open("Obj.os", OBJECT, "com.weldero.oclipse.ui.editor.OScriptSourceEditor");
		waitFor(() -> editor.getAST() != null);

		// The empty selection lies inside Foo's body, at the count declaration, yet the comment
		// must document Foo's parameter a and its Integer result above the function line.
		editor.generateElementComment(new TextSelection(OBJECT.indexOf("count"), 0));

		String text = document(editor).get();
		assertTrue(text.indexOf("@param {Integer} a") < text.indexOf("public function"));
		assertTrue(text.contains("@return {Integer}"));
	}

	@Test
	public void nonExternalizedStringIsAnnotated() throws Exception {
		// This preference drives the check. It is set before the editor opens and reset in
		// finally, so later tests see the default.
		OclipsePlugin.getDefault().getPreferenceStore().setValue("oscript.pref.xlate.checkNonNlsStrings", true);
		try {
			AbstractOclipseTextEditor editor = open("Obj.os", OBJECT, "com.weldero.oclipse.ui.editor.OScriptSourceEditor");
			waitFor(() -> hasNlsAnnotation(editor));

			assertTrue(hasNlsAnnotation(editor));
		} finally {
			OclipsePlugin.getDefault().getPreferenceStore().setToDefault("oscript.pref.xlate.checkNonNlsStrings");
		}
	}

	private static boolean hasNlsAnnotation(AbstractOclipseTextEditor editor) {
		Iterator<Annotation> it = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput()).getAnnotationIterator();
		while (it.hasNext()) {
			if (it.next().getType().equals("com.weldero.cside.xlateConversionAnnotation")) {
				return true;
			}
		}
		return false;
	}
}
