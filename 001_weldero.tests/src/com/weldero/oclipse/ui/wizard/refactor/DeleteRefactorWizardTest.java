/*
 * Tests the delete refactoring wizard against a real workspace project and faked model objects.
 * Each test registers a fake object for a file in the OScript model's resource map. It then calls
 * open(), which builds the wizard from a selection of that file and creates its dialog. Finally it
 * checks performFinish or canFinish. tearDown closes that dialog and removes the project if a test
 * created it.
 */
package com.weldero.oclipse.ui.wizard.refactor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptModelManager;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The delete refactoring removes the source files of the selected objects, and refuses while the
 * objects to go include orphans outside the source tree.
 */
public class DeleteRefactorWizardTest {

	/**
	 * Only a handle at first; only the first test creates the project, so tearDown checks exists()
	 * before deleting.
	 */
	private IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("deleteRefactor");

	private WizardDialog dialog;

	@AfterEach
	public void tearDown() throws Exception {
		// Both tests assign dialog through open(), and tearDown relies on that.
		dialog.close();
		if (project.exists()) {
			// The first flag also deletes the project's contents on disk; the second forces
			// deletion of resources out of sync.
			project.delete(true, true, null);
		}
	}

	@Test
	public void finishDeletesTheSourceFile() throws Exception {
		project.create(null);
		project.open(null);
		IFolder folder = project.getFolder("pkg");
		folder.create(true, true, null);
		IFile file = folder.getFile("Obj.os");
		// Empty content is enough, since only the file's existence is checked afterwards.
		file.create(new ByteArrayInputStream(new byte[0]), true, null);
		// The fake's package answers with the folder made above, and its source name base matches
		// the file name "Obj.os".
		IOSpaceObject object = Fakes.of(IOSpaceObject.class, "toString", "Obj", "getSourceFileNameBase", "Obj",
				"getPackage", Fakes.of(IOScriptPackage.class, "getFolder", folder));

		DeleteRefactorWizard wizard = open(file, object);

		assertTrue(wizard.performFinish());
		assertFalse(file.exists());
	}

	@Test
	public void finishStaysDisabledForAnOrphanWithoutSource() {
		IOSpaceObject orphan = Fakes.of(IOSpaceObject.class, "toString", "Orphan", "getOSpace", Fakes.of(IOSpace.class));
		IOSpaceObject object = Fakes.of(IOSpaceObject.class, "toString", "Obj", "getOrphans", List.of(orphan));

		// This file and its project are never created, so tearDown finds no project to delete.
		assertFalse(open(project.getFile("Obj.os"), object).canFinish());
	}

	/**
	 * Creating the dialog creates the page, which collects the objects to delete.
	 */
	private DeleteRefactorWizard open(IFile file, IOSpaceObject object) {
		// Without this entry the selected file would map to no object for the wizard to delete.
		OScriptModelManager.getOScriptModel().addToResourceMap(file, object);
		DeleteRefactorWizard wizard = new DeleteRefactorWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(file));
		// The dialog is created but never opened, so the test does not wait for user input.
		dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.create();
		return wizard;
	}
}
