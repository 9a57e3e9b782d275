/*
 * Checks that a model change sent after the explorer's tree is disposed logs no errors. The test
 * sets an OScriptContentProvider on a TreeViewer, disposes the viewer's shell and records ERROR
 * statuses from the platform log. It then sends a CHILD_ADDED event through the model's listeners.
 */
package com.weldero.oclipse.ui.navigator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The OScript Explorer's tree stops following the model once its viewer is gone.
 */
public class OScriptContentProviderTest {

	@Test
	public void modelChangeAfterTheViewerIsGoneLogsNoError() {
		Shell shell = new Shell();
		TreeViewer viewer = new TreeViewer(shell);
		viewer.setContentProvider(new OScriptContentProvider());
		viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
		// Disposing the shell disposes the tree while the content provider is still set on the
		// viewer.
		shell.dispose();
		List<IStatus> errors = new ArrayList<IStatus>();
		// Only statuses matching ERROR are kept; warnings and info do not fail the test.
		ILogListener listener = (status, plugin) -> {
			if (status.matches(IStatus.ERROR)) {
				errors.add(status);
			}
		};
		Platform.addLogListener(listener);
		try {
			OScriptModelManager.getOScriptModel().notifyOScriptElementListeners(
					new OScriptElementChangeEvent(Fakes.of(IOScriptElement.class), null, OScriptElementChangeEvent.CHILD_ADDED));
		} finally {
			// Removed in finally, so the listener does not go on collecting log entries from later
			// tests.
			Platform.removeLogListener(listener);
		}

		// Comparing with an empty list, rather than checking size, shows any logged errors in the
		// failure message.
		assertEquals(List.of(), errors);
	}
}
