/*
 * Runs Build OSpace against one sample server that all tests share, started before the first test
 * and closed after the last. buildOSpace drives the action through a faked selection and pumps the
 * event loop until no job with the action's name is left. It is also called by the import wizard
 * test. Because the tests share one server and source project, a test that edits a source file
 * restores it in finally.
 */
package com.weldero.oclipse.ui.navigator.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.builder.BuildContext;
import com.weldero.oclipse.ui.wizard.project.SampleServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ForceBuildOSpaceTest {

	/**
	 * Set in startServer and closed in stopServer; every test in the class works on this one
	 * instance.
	 */
	private static SampleServer sample;

	@BeforeAll
	public static void startServer() throws Exception {
		sample = new SampleServer("buildospace");
		sample.start();
	}

	@AfterAll
	public static void stopServer() throws Exception {
		sample.close();
	}

	/**
	 * Runs Build OSpace on the sample's ospace folder, as the OScript Explorer does, and waits for it.
	 */
	public static void buildOSpace(SampleServer sample) {
		ISelectionProvider selection = Fakes.of(ISelectionProvider.class, "getSelection",
				new StructuredSelection(sample.source.getFolder("srcmodules/sample/SAMPLE")));
		new ForceBuildOSpace(null, selection).run();
		// Job.getJobManager().find(null) returns every job, so the wait ends only when no job
		// named "Force Build OSpace" remains; SampleServer.waitFor fails after a minute.
		SampleServer.waitFor(() -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(j -> j.getName().equals("Force Build OSpace")));
	}

	@Test
	public void buildBacksUpTheServersOSpace() throws Exception {
		// The server's ospace file is read before the build so its bytes can be compared with the
		// backup the build makes.
		byte[] before = Files.readAllBytes(sample.home.resolve("module/sample_1_0_0/ospace/sample"));
		buildOSpace(sample);
		List<IFolder> backups = BuildContext.getContext().getBackupFolders(sample.source);
		// The last folder in the list is taken as the backup made by this build.
		IFile backup = backups.get(backups.size() - 1).getFile("module/sample_1_0_0/ospace/sample");
		assertArrayEquals(before, Files.readAllBytes(backup.getLocation().toFile().toPath()));
		// A build of unchanged sources must leave no ospace problem marker anywhere in the source
		// project.
		assertEquals(0, sample.source.findMarkers("com.weldero.cside.ospaceProblemMarker", true, IResource.DEPTH_INFINITE).length);
	}

	@Test
	public void syntaxErrorGivesMarkerAtItsLine() throws Exception {
		IFile util = sample.source.getFile("srcmodules/sample/SAMPLE/Util.os");
		byte[] good;
		try (InputStream in = util.getContents()) {
			good = in.readAllBytes();
		}
		try {
			// The -1 limit keeps trailing empty strings, so "a\nb\n" splits into [a, b, ""] and
			// joining it back keeps the final newline.
			List<String> lines = new ArrayList<String>(Arrays.asList(new String(good).split("\n", -1)));
			// Inserting at list index 10 makes the bad text the 11th line, which is why the
			// marker's 1-based line number must be 11.
			lines.add(10, "\tthis is no OScript");
			util.setContents(new ByteArrayInputStream(String.join("\n", lines).getBytes()), true, false, null);
			buildOSpace(sample);
			IMarker[] markers = util.findMarkers("com.weldero.cside.ospaceProblemMarker", true, IResource.DEPTH_ZERO);
			assertEquals(1, markers.length);
			assertEquals(11, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));
		} finally {
			// Restores the original bytes even when the build or an assertion fails, so the other
			// test sees an unchanged Util.os.
			util.setContents(new ByteArrayInputStream(good), true, false, null);
		}
	}
}
