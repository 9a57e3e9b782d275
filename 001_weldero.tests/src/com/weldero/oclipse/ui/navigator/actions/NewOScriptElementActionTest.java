/*
 * Checks that New Object is enabled on a folder mapped to an OScript package and not on one mapped
 * to a module. The model's resource map ties two folder handles to faked model elements. A
 * NewObjectAction is then built for each folder through a faked selection provider.
 */
package com.weldero.oclipse.ui.navigator.actions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.OScriptModelManager;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

/**
 * A New action of the OScript Explorer is offered only on the model elements its wizard creates
 * into.
 */
public class NewOScriptElementActionTest {

	@Test
	public void newObjectIsOfferedOnAPackageButNotOnAModule() {
		IOScriptModel model = OScriptModelManager.getOScriptModel();
		// getFolder only makes a handle; neither the project nor the folders exist in the
		// workspace, and the test does not need them to.
		IFolder moduleFolder = ResourcesPlugin.getWorkspace().getRoot().getFolder(new Path("/newAction/module"));
		IFolder packageFolder = ResourcesPlugin.getWorkspace().getRoot().getFolder(new Path("/newAction/package"));
		// The resource map is what links each selected folder to its model element, so this
		// mapping decides which kind of element the action sees.
		model.addToResourceMap(moduleFolder, Fakes.of(IOScriptModule.class));
		model.addToResourceMap(packageFolder, Fakes.of(IOScriptPackage.class));

		assertFalse(newObjectAction(moduleFolder).isEnabled());
		assertTrue(newObjectAction(packageFolder).isEnabled());
	}

	private NewObjectAction newObjectAction(IFolder selected) {
		// The action gets null as its first argument and reads the selected folder through the
		// fake's getSelection.
		return new NewObjectAction(null, Fakes.of(ISelectionProvider.class, "getSelection", new StructuredSelection(selected)));
	}
}
