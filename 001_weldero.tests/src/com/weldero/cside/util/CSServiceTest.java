/*
 * Checks that CSService reports RUNNING when the OTHOME in its opentext.ini has no trailing
 * separator. The temporary home's path text ends without one, and its llserver.pid names this
 * JVM's own pid, so the named process is alive.
 */
package com.weldero.cside.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.cside.hsystem.WinService.States;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CSServiceTest {

	@Test
	public void serviceOfHomeWithoutTrailingSeparatorIsSeenRunning(@TempDir Path home) throws Exception {
		Path ini = Files.createDirectory(home.resolve("config")).resolve("opentext.ini");
		Files.writeString(ini, "[general]\nOTHOME=" + home + "\n");
		Files.writeString(home.resolve("llserver.pid"), ProcessHandle.current().pid() + "\n");
		assertEquals(States.RUNNING, new CSService(ini, "svc").Status());
	}
}
