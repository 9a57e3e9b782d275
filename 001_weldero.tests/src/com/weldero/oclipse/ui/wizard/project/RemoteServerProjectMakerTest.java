/*
 * Runs RemoteServerProjectMaker with a filled-in wizard page and checks that the project's
 * properties file marks it for remote debugging. Load VM on startup is turned off first. In
 * finally the test deletes the project and waits until the model drops its server, then resets the
 * preference and removes the temporary home.
 */
package com.weldero.oclipse.ui.wizard.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.oclipse.LivelinkProjectProperties;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.OScriptModelManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

/**
 * The New Remote Debug Project wizard's maker writes a server project whose launch waits
 * for a remote engine.
 */
public class RemoteServerProjectMakerTest {

	@Test
	public void serverProjectIsMarkedForRemoteDebugging() throws Exception {
		Path home = Files.createTempDirectory("remote");
		// Reset with setToDefault in finally, so later tests see the default value.
		OclipsePlugin.getDefault().getPreferenceStore().setValue("oscript.pref.loadvmonstartup", false);
		RemoteServerProjectMaker maker = new RemoteServerProjectMaker(SampleServer.page("remote", home));
		maker.execute(null);
		IProject project = maker.getProject();
		try (InputStream in = project.getFile(LivelinkProjectProperties.FILENAME).getContents()) {
			Properties stored = new Properties();
			stored.load(in);
			// The property is read as stored text, so it must be the string "true".
			assertEquals("true", stored.getProperty(LivelinkProjectProperties.KEY_IS_REMOTEDEBUGPROJECT));
		} finally {
			project.delete(true, true, null);
			// Waits, for at most a minute, until the model no longer has a server for the deleted
			// project, so later tests start without it.
			SampleServer.waitFor(() -> OScriptModelManager.getOScriptModel().getServer(project) == null);
			OclipsePlugin.getDefault().getPreferenceStore().setToDefault("oscript.pref.loadvmonstartup");
			SampleServer.delete(home);
		}
	}
}
