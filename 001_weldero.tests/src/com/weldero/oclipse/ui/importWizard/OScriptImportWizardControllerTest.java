package com.weldero.oclipse.ui.importWizard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.wizard.project.SampleServer;

import java.nio.file.Files;

import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

public class OScriptImportWizardControllerTest {

	@Test
	public void ospaceOfRunningServerIsWrittenAsSources() throws Exception {
		SampleServer sample = new SampleServer("import");
		try {
			sample.start();
			IOScriptServer server = OScriptModelManager.getOScriptServer(sample.server);
			new OScriptImportWizardController(new StructuredSelection(sample.source)).importOSpaces(
					OScriptModelManager.getOScriptModel().getProject(sample.source).getSourceFolders().get(0),
					new Object[] { server.getOSpace("KERNEL"), server.getOSpace("SAMPLE") }, false, null);
			String globals = Files.readString(sample.source.getFile("srcmodules/core/KERNEL/Globals.os").getLocation().toFile().toPath());
			assertTrue(globals.contains("Object Globals inherits KERNEL::KernelRoot"), globals);
			// a script feature that is no function is written as a script
			String counter = Files.readString(sample.source.getFile("srcmodules/sample/SAMPLE/Util/Counter.os").getLocation().toFile().toPath());
			assertTrue(counter.contains("Script Describe"), counter);
		} finally {
			sample.close();
		}
	}
}
