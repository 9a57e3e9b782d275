package com.weldero.cside.cs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * checkAndFixIDEStartup keeps an ide_startup.lxe whose first line carries a current version and
 * replaces any other with the bundled one.
 */
public class CSFileUtilTest {

	@Test
	public void keepsGoodStartupScriptAndReplacesBadOne(@TempDir Path otHome) throws Exception {
		String bundled;
		try (InputStream in = CSFileUtil.class.getResourceAsStream("/com/weldero/oclipse/vm/process/ide_startup.lxe")) {
			bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Path lxe = otHome.resolve("ide_startup.lxe");
		// The bundled first line is itself a good header, so an edited copy is kept.
		Files.writeString(lxe, bundled + "// edited\n");
		CSFileUtil.checkAndFixIDEStartup(otHome.toString());
		assertEquals(bundled + "// edited\n", Files.readString(lxe));

		// A '#' in column 0 carries no version.
		Files.writeString(lxe, "#2\n");
		CSFileUtil.checkAndFixIDEStartup(otHome.toString());
		assertEquals(bundled, Files.readString(lxe));
	}
}
