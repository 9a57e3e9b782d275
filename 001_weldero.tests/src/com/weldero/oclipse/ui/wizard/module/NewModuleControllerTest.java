package com.weldero.oclipse.ui.wizard.module;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.ISourceFolder;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The New Module wizard refuses an empty name and one the source folder already holds, in any case.
 */
public class NewModuleControllerTest {

	@Test
	public void emptyOrExistingModuleNameIsRefused() {
		ISourceFolder folder = Fakes.of(ISourceFolder.class, "getModules", List.of(Fakes.of(IOScriptModule.class, "getName", "Foo")));

		assertFalse(NewModuleController.validateModuleName(folder, ""));
		assertTrue(NewModuleController.validateModuleExistsInSourceFolder(folder, "foo"));
		assertFalse(NewModuleController.validateModuleExistsInSourceFolder(folder, "Bar"));
	}
}
