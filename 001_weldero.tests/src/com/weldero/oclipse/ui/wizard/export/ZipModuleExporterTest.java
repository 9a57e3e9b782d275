/*
 * Exports the sample module of a running sample server to a zip in a temporary folder, and checks
 * that the zip holds the module's ospace and a source archive. The sample is closed in finally.
 */
package com.weldero.oclipse.ui.wizard.export;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.impl.OScriptModule;
import com.weldero.oclipse.ui.wizard.project.SampleServer;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ZipModuleExporterTest {

	@Test
	public void moduleIsExportedWithItsOSpaceAndSources(@TempDir File dir) throws Exception {
		SampleServer sample = new SampleServer("export");
		try {
			sample.start();
			// The model's module is cast to the OScriptModule class, which exportModule takes.
			OScriptModule module = (OScriptModule) OScriptModelManager.getOScriptServer(sample.server).getModuleFragment().getModule("sample");
			// The zip is named after the module's folder, sample_1_0_0, inside the given folder.
			new ZipModuleExporter(true).exportModule(dir, module);
			try (ZipFile zip = new ZipFile(new File(dir, "sample_1_0_0.zip"))) {
				assertNotNull(zip.getEntry("sample_1_0_0/ospace/sample.oll"));
				assertNotNull(zip.getEntry("sample_1_0_0/source.zip"));
			}
		} finally {
			sample.close();
		}
	}
}
