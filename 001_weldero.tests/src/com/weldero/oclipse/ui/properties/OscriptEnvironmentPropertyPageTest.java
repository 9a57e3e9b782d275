package com.weldero.oclipse.ui.properties;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.model.oscript.IOScriptServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The server property page tells why the project properties could not be read.
 */
public class OscriptEnvironmentPropertyPageTest {

	private static final String READ_ERROR = "Unable to get the JavaVM Load status: ";

	@Test
	public void readErrorNamesItsCause() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("envPropertyPage");
		project.create(null);
		project.open(null);
		// With the project's folder gone from the disk, the properties file cannot be created.
		Files.walk(project.getLocation().toFile().toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
		List<String> logged = new ArrayList<String>();
		ILogListener listener = (status, plugin) -> logged.add(status.getMessage());
		Platform.addLogListener(listener);
		Display display = Display.getCurrent();
		// The error dialog the page opens is closed as soon as it shows.
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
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
			project.delete(true, true, null);
		}

		assertTrue(logged.stream().anyMatch(m -> m.startsWith(READ_ERROR) && m.length() > READ_ERROR.length()), logged.toString());
	}
}
