/*
 * Checks that a Module Explorer that was opened and then closed logs no error when the model
 * reports that a server's project was unloaded. The test records ERROR statuses while it sends a
 * PROJECT_UNLOADED event for a faked server and runs the display's queued work.
 */
package com.weldero.oclipse.ui.view.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * A closed Module Explorer no longer follows the model, for example when a VM stops.
 */
public class ModuleViewTest {

	@Test
	public void closedViewLogsNoErrorWhenAVmStops() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Showing and then hiding the view means it was created and is now closed, rather than
		// never opened.
		page.hideView(page.showView("com.weldero.oclipse.ui.view.module.ModuleView"));
		// The server's script feature files are cleared too when its VM stops.
		IFolder temp = ResourcesPlugin.getWorkspace().getRoot().getFolder(new Path("/moduleView/temp"));
		List<IStatus> errors = new ArrayList<IStatus>();
		ILogListener listener = (status, plugin) -> {
			if (status.matches(IStatus.ERROR)) {
				errors.add(status);
			}
		};
		Platform.addLogListener(listener);
		try {
			// The event carries no element, only a server whose getTempFolder returns a handle to
			// a folder that does not exist.
			OScriptModelManager.getOScriptModel().notifyOScriptElementListeners(
					new OScriptElementChangeEvent(null, Fakes.of(IOScriptServer.class, "getTempFolder", temp), OScriptElementChangeEvent.PROJECT_UNLOADED));
			// readAndDispatch returns false once nothing is queued, so this runs every pending
			// asyncExec before the log listener is removed.
			while (Display.getCurrent().readAndDispatch()) {
				// run the view's queued update
			}
		} finally {
			Platform.removeLogListener(listener);
		}

		assertEquals(List.of(), errors);
	}
}
