/*
 * Checks that the OScript Explorer's context menu offers the delete action on a file mapped to an
 * object. The test creates a project holding an empty Obj.os and maps the file to a faked
 * IOSpaceObject. It then opens the view, selects the file and raises the menu's Show and Hide
 * events to fill the menu and read its items. tearDown deletes the project after each test, with
 * its contents.
 */
package com.weldero.oclipse.ui.navigator.actions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptModelManager;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The OScript Explorer's context menu offers the delete refactoring on the source file of an object.
 */
public class OScriptActionProviderTest {

	/**
	 * Only a handle; the test creates and opens the project, and tearDown deletes it with force
	 * and with its contents on disk.
	 */
	private IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("explorerMenu");

	@AfterEach
	public void tearDown() throws Exception {
		project.delete(true, true, null);
	}

	@Test
	public void deleteIsOfferedOnTheFileOfAnObject() throws Exception {
		project.create(null);
		project.open(null);
		IFile file = project.getFile("Obj.os");
		file.create(new ByteArrayInputStream(new byte[0]), true, null);
		OScriptModelManager.getOScriptModel().addToResourceMap(file, Fakes.of(IOSpaceObject.class));
		CommonNavigator explorer = (CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView("com.weldero.oclipse.ui.navigator.OScriptView");
		explorer.selectReveal(new StructuredSelection(file));

		Menu menu = explorer.getCommonViewer().getControl().getMenu();
		// JFace menu managers fill a popup menu when it is shown, so a Show event produces the
		// items without opening the menu on screen.
		menu.notifyListeners(SWT.Show, new Event());
		MenuItem[] items = menu.getItems();
		// Items are read before Hide and the menu is then hidden, leaving it as a user closing it
		// would.
		menu.notifyListeners(SWT.Hide, new Event());

		// Compares against the Messages constant rather than a literal, so the test follows the
		// label text.
		assertTrue(Arrays.stream(items).anyMatch(item -> item.getText().equals(Messages.DeleteAction_delete)));
	}
}
