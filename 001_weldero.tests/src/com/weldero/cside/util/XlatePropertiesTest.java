/*
 * Exercises XlateProperties on properties files in a temporary directory or a workspace project.
 * It covers look-ups whose group, the part before the first dot, may differ in case, and the
 * upper-cased group list. It also covers saving a change through a workspace file, and the refusal
 * dialog for a file opened with false as the second argument.
 */
package com.weldero.cside.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.ui.editor.OScriptEditorMessages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading, group look-up and saving of xlate property files. The last two tests need the workspace
 * and the workbench display.
 */
public class XlatePropertiesTest {

	@TempDir
	Path dir;

	/**
	 * Writes the text as ISO-8859-1 bytes, always under the same name, so a later call in a test
	 * replaces the earlier file.
	 */
	private File write(String text) throws IOException {
		return Files.write(dir.resolve("myospace_en.properties"), text.getBytes(StandardCharsets.ISO_8859_1)).toFile();
	}

	@Test
	public void readsEntriesWithGroupInAnyCase() throws IOException {
		XlateProperties props = new XlateProperties(write("web.Title=Caf\\u00e9\nplain=x\n"), true);
		assertEquals("myospace_en.properties", props.getName());
		// EditXlateDialog asks with the group upper-cased by splitKey, a document may use any case.
		assertEquals("Caf\u00e9", props.getProperty("WEB.Title"));
		assertEquals("Caf\u00e9", props.get("Web.Title"));
		// Only the group ignores case: the part after the dot must match exactly, so "title"
		// misses "Title".
		assertNull(props.getProperty("WEB.title"));
		assertEquals("x", props.getProperty("plain"));
	}

	@Test
	public void groupsAreUpperCasedSortedAndDistinct() throws IOException {
		XlateProperties props = new XlateProperties(write("web.a=1\nAbc.b=2\nWEB.c.d=3\nplain=4\n"), true);
		// "WEB.c.d" counts toward WEB, its text before the first dot, and "web" merges with "WEB".
		// "plain" has no dot and so forms no group.
		assertArrayEquals(new String[] { "ABC", "WEB" }, props.getSortedGroups());
		assertTrue(props.containsGroup("Web"));
		assertFalse(props.containsGroup("plain"));
	}

	@Test
	public void setPropertySavesWorkspaceFile() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("xlateSaveTest");
		project.create(null);
		project.open(null);
		try {
			IFile file = project.getFile("myospace_en.properties");
			file.create(new ByteArrayInputStream("web.Title=Old\n".getBytes(StandardCharsets.ISO_8859_1)), true, null);
			XlateProperties props = new XlateProperties(file.getLocation().toFile(), true);
			// setProperty returns the value it replaced. The key's group is again in a different
			// case from the file's "web".
			assertEquals("Old", props.setProperty("Web.Title", "New"));
			// The save must leave the workspace resource in sync with its file on disk, so the
			// workspace sees the new text without a refresh.
			assertTrue(file.isSynchronized(IResource.DEPTH_ZERO));
			// A second instance reads the file afresh, which proves the value reached the disk and
			// not only memory.
			assertEquals("New", new XlateProperties(file.getLocation().toFile(), true).getProperty("web.Title"));
		} finally {
			project.delete(true, null);
		}
	}

	@Test
	public void serverFileRefusesChange() throws IOException {
		File file = write("WEB.Title=Old\n");
		byte[] before = Files.readAllBytes(file.toPath());
		XlateProperties props = new XlateProperties(file, false);
		// The refusal opens a modal dialog on this (UI) thread; its event loop runs this and closes
		// it.
		Display display = Display.getCurrent();
		// A one-element array lets the lambda hand the dialog's title back to the test.
		String[] shown = new String[1];
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				// JFace stores the owning window as the shell's data, which is how the open
				// MessageDialog is found among the display's shells.
				if (shell.getData() instanceof MessageDialog) {
					shown[0] = shell.getText();
					((MessageDialog) shell.getData()).close();
				}
			}
		});
		// For a file opened with false, setProperty returns null rather than the old value.
		assertNull(props.setProperty("WEB.Title", "New"));
		// The dialog shown was the read-only error. Neither the value in memory nor a single byte
		// of the file changed.
		assertEquals(OScriptEditorMessages.XlateError_readOnlyTitle, shown[0]);
		assertEquals("Old", props.getProperty("WEB.Title"));
		assertArrayEquals(before, Files.readAllBytes(file.toPath()));
	}
}
