/*
 * Imports ospaces from a running sample server into the source project's first source folder, then
 * checks the files written under srcmodules on disk. The test first puts stale content into an
 * xlate file so it can show that import replaces existing files. Then it imports three ospaces,
 * builds the SAMPLE ospace and imports SAMPLE again to compare the two outputs. The sample is
 * closed in finally, so its launch, projects and server home are removed even when an assertion
 * fails.
 */
package com.weldero.oclipse.ui.importWizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.navigator.actions.ForceBuildOSpaceTest;
import com.weldero.oclipse.ui.wizard.project.SampleServer;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

public class OScriptImportWizardControllerTest {

	@Test
	public void ospaceOfRunningServerIsWrittenAsSources() throws Exception {
		SampleServer sample = new SampleServer("import");
		try {
			sample.start();
			IOScriptServer server = OScriptModelManager.getOScriptServer(sample.server);
			// the sample's xlate file already lies in the destination, and is overwritten
			IFile xlate = sample.source.getFile("srcmodules/sample/SAMPLE/sample_en.properties");
			// Forces the write with no local history; the stale key is what the assertion on
			// sample_en.properties later looks for.
			xlate.setContents(new ByteArrayInputStream("stale=1\n".getBytes()), true, false, null);
			Object[] ospaces = { server.getOSpace("KERNEL"), server.getOSpace("WEBDSP"), server.getOSpace("SAMPLE") };
			importOSpaces(sample, ospaces);
			String globals = read(sample, "core/KERNEL/Globals.os");
			assertTrue(globals.contains("Object Globals inherits KERNEL::KernelRoot"), globals);
			assertTrue(sample.source.getFile("srcmodules/core/WEBDSP/RequestHandler.os").exists());
			assertFalse(read(sample, "sample/SAMPLE/sample_en.properties").contains("stale"));
			// a script feature that is no function is written as a script; a build keeps its body from the line
			// after its header, where the exporter writes a blank line, so the next import has one more there
			String counter = read(sample, "sample/SAMPLE/Util/Counter.os");
			assertTrue(counter.contains("Script Describe\n"), counter);
			ForceBuildOSpaceTest.buildOSpace(sample);
			importOSpaces(sample, new Object[] { server.getOSpace("SAMPLE") });
			// The second import must equal the first except for one added blank line after the
			// script header: "Script Describe\nbody" becomes "Script Describe\n\nbody".
			assertEquals(counter.replace("Script Describe\n", "Script Describe\n\n"), read(sample, "sample/SAMPLE/Util/Counter.os"));
		} finally {
			sample.close();
		}
	}

	/**
	 * Imports into the first source folder the model reports for the source project, passing true
	 * and null as the remaining arguments.
	 */
	private static void importOSpaces(SampleServer sample, Object[] ospaces) throws Exception {
		new OScriptImportWizardController(new StructuredSelection(sample.source)).importOSpaces(
				OScriptModelManager.getOScriptModel().getProject(sample.source).getSourceFolders().get(0), ospaces, true, null);
	}

	private static String read(SampleServer sample, String path) throws Exception {
		// Paths are relative to srcmodules and read from the file's location on disk, so a file
		// the import did not write makes Files.readString throw NoSuchFileException.
		return Files.readString(sample.source.getFile("srcmodules/" + path).getLocation().toFile().toPath());
	}
}
