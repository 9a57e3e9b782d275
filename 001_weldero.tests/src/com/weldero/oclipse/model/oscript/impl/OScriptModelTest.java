/*
 * Checks that deleting a sample server's projects removes its server from the model: a listener
 * records the element of each CHILD_REMOVED event, and the test waits until the server captured
 * before deletion is among them.
 */
package com.weldero.oclipse.model.oscript.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptElementListener;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.wizard.project.SampleServer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;

public class OScriptModelTest {

	@Test
	public void deletedServerProjectLeavesTheModelAndItsViews() throws Exception {
		SampleServer sample = new SampleServer("deleted");
		sample.start();
		// Taken before deletion so that both the removal event and the servers list are checked
		// against this same object.
		IOScriptElement server = OScriptModelManager.getOScriptServer(sample.server);
		List<IOScriptElement> removed = new ArrayList<IOScriptElement>();
		IOScriptElementListener listener = event -> {
			if (event.getType() == OScriptElementChangeEvent.CHILD_REMOVED) {
				removed.add(event.getElement());
			}
		};
		OScriptModelManager.getOScriptModel().addOScriptElementListener(listener);
		try {
			sample.source.delete(true, true, null);
			sample.server.delete(true, true, null);
			SampleServer.waitFor(() -> removed.contains(server));
			// Once the event has come, the model's servers list must no longer hold the server.
			assertFalse(OScriptModelManager.getOScriptModel().getServers().contains(server));
		} finally {
			OScriptModelManager.getOScriptModel().removeOScriptElementListener(listener);
			sample.close();
		}
	}
}
