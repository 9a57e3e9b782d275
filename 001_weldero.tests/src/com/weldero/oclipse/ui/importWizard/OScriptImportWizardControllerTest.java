package com.weldero.oclipse.ui.importWizard;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
			new OScriptImportWizardController(new StructuredSelection(sample.source)).importOSpaces(
					OScriptModelManager.getOScriptModel().getProject(sample.source).getSourceFolders().get(0),
					new Object[] { OScriptModelManager.getOScriptServer(sample.server).getOSpace("KERNEL") }, false, null);
			String globals = Files.readString(sample.source.getFile("srcmodules/core/KERNEL/Globals.os").getLocation().toFile().toPath());
			assertTrue(globals.contains("Object Globals inherits KERNEL::KernelRoot"), globals);
		} finally {
			sample.close();
		}
	}
}
