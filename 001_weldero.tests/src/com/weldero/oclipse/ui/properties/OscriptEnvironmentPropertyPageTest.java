/*
 * Tests OscriptEnvironmentPropertyPage with a faked server element whose getEclipseProject returns
 * a fresh project. The first test checks the Load JVM box, calls performOk and reads the saved
 * .livelink from disk. The second turns .livelink on disk into a folder so reading it fails. It
 * then builds the page while recording log messages and closing the error dialog, and expects a
 * logged message naming the cause. Each test deletes its project in finally.
 */
package com.weldero.oclipse.ui.properties;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.model.oscript.IOScriptServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The server property page saves Load JVM on startup, and tells why the project properties could not be read.
 */
public class OscriptEnvironmentPropertyPageTest {

	/**
	 * Prefix of the expected log message; the assertion also needs text after it, the cause.
	 */
	private static final String READ_ERROR = "Unable to get the JavaVM Load status: ";

	@Test
	public void loadJvmIsSavedToTheProjectFile() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("envPropertyPageSave");
		project.create(null);
		project.open(null);
		Shell parent = new Shell(Display.getCurrent());
		try {
			OscriptEnvironmentPropertyPage page = new OscriptEnvironmentPropertyPage();
			page.setElement(Fakes.of(IOScriptServer.class, "getEclipseProject", project));
			// The Load JVM button is taken to be the first child of the composite that
			// createContents returns.
			Button loadJVM = (Button) ((Composite) page.createContents(parent)).getChildren()[0];
			loadJVM.setSelection(true);
			// SWT sends no Selection event when setSelection is called from code, so the event is
			// raised by hand to let the page see the change.
			loadJVM.notifyListeners(SWT.Selection, new Event());
			page.performOk();

			String saved = Files.readString(project.getFile(".livelink").getLocation().toFile().toPath());
			assertTrue(saved.contains("do.loadjvm=true"), saved);
		} finally {
			parent.dispose();
			project.delete(true, true, null);
		}
	}

	@Test
	public void readErrorNamesItsCause() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("envPropertyPage");
		project.create(null);
		project.open(null);
		// The workspace holds a .livelink file whose place on the disk is a folder, so reading it fails.
		IFile properties = project.getFile(".livelink");
		// The file is created through the workspace so the project knows it as a file, and only
		// then replaced on disk by a folder.
		properties.create(new ByteArrayInputStream(new byte[0]), true, null);
		File file = properties.getLocation().toFile();
		file.delete();
		file.mkdir();
		List<String> logged = new ArrayList<String>();
		ILogListener listener = (status, plugin) -> logged.add(status.getMessage());
		Platform.addLogListener(listener);
		Display display = Display.getCurrent();
		// The error dialog the page opens is closed as soon as it shows.
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				// A JFace window stores itself as its shell's data, which is how the dialog object
				// is found from its shell.
				if (shell.getData() instanceof MessageDialog) {
					((MessageDialog) shell.getData()).close();
				}
			}
		});
		Shell parent = new Shell(display);
		try {
			OscriptEnvironmentPropertyPage page = new OscriptEnvironmentPropertyPage();
			page.setElement(Fakes.of(IOScriptServer.class, "getEclipseProject", project));
			page.createContents(parent);
		} finally {
			Platform.removeLogListener(listener);
			parent.dispose();
			// The folder put in the file's place is removed on disk before the project is deleted.
			file.delete();
			project.delete(true, true, null);
		}

		// A message that is just "Unable to get the JavaVM Load status: " fails, while one with
		// text after it passes; the logged list is shown on failure.
		assertTrue(logged.stream().anyMatch(m -> m.startsWith(READ_ERROR) && m.length() > READ_ERROR.length()), logged.toString());
	}
}
