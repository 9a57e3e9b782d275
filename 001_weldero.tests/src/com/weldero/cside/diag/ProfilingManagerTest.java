/*
 * Starts a sample server project and checks what a model build leaves in the workspace plugin
 * directory. There must be a cside.log, and profiler.log must hold a source folder step time and a
 * whole model build time, both in milliseconds.
 */
package com.weldero.cside.diag;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.ui.wizard.project.SampleServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

public class ProfilingManagerTest {

	@Test
	public void modelBuildStepsAreProfiledInMilliseconds() throws Exception {
		SampleServer sample = new SampleServer("profiling");
		try {
			sample.start();
			Path dir = Path.of(OscriptWorkspace.getWorkSpace().getPluginDir());
			assertTrue(Files.exists(dir.resolve("csidelogs/cside.log")));
			// the last model build: the time of its source folder step and its whole time
			Matcher m = Pattern.compile("(?s).*sourcefolder modules: .*? time: (\\d+) ms.*Model builder finished in (\\d+) ms")
					.matcher(Files.readString(dir.resolve("profiler/profiler.log")));
			// The greedy leading (?s).* makes find match the last source folder step and the last
			// "Model builder finished" line. A step time above the whole time, such as 120 ms
			// against 80 ms, fails, and the matcher's text becomes the failure message.
			assertTrue(m.find() && Long.parseLong(m.group(1)) <= Long.parseLong(m.group(2)), m.toString());
		} finally {
			sample.close();
		}
	}
}
