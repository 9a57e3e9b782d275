/*
 * Opens, through the workbench, every view, wizard, preference page and property page that the
 * plug-in itself contributes to the extension registry, plus three editors by file. Each must be
 * created from its registered class. A log listener added before each test and checked after it
 * turns any logged error into a failure. A project with three empty files, made once for the
 * class, gives the editors and the property pages their input. Command enablement is read from the
 * handler service after the UI event queue has been drained.
 */
package com.weldero.oclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import com.weldero.oclipse.model.oscript.IOScriptServer;

import org.eclipse.core.commands.Command;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.IWizardRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The plugin.xml registrations: each view, editor, wizard, preference and property page of the plug-in opens
 * by its id without an error in the log, and commands are enabled where their handlers say.
 */
public class RegistrationsTest {

	private static IProject project;
	/**
	 * JUnit creates a new instance for each test, so each test starts with an empty list.
	 */
	private final List<IStatus> errors = new ArrayList<IStatus>();
	/**
	 * Keeps only statuses whose severity includes ERROR, so warnings and infos do not fail a test.
	 */
	private final ILogListener listener = (status, plugin) -> {
		if (status.matches(IStatus.ERROR)) {
			errors.add(status);
		}
	};
	private IWorkbenchWindow window;

	@BeforeAll
	public static void createFiles() throws CoreException {
		// The files are empty, so each editor must open on empty content without logging an error.
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("registrationsTest");
		project.create(null);
		project.open(null);
		// One file per editor: .os for the source editor, .e for the script editor and .html for
		// the WebLingo editor.
		for (String name : new String[] { "Obj.os", "script.e", "page.html" }) {
			project.getFile(name).create(new ByteArrayInputStream(new byte[0]), true, null);
		}
	}

	@AfterAll
	public static void deleteFiles() throws CoreException {
		// Closes the editors without saving before the project they show is deleted.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		project.delete(true, null);
	}

	@BeforeEach
	public void listen() {
		window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Added per test and removed in noErrorLogged, so only errors logged during this test are
		// collected.
		Platform.addLogListener(listener);
	}

	@AfterEach
	public void noErrorLogged() {
		// Removed before the assertion, so a failing assertion never leaves the listener
		// registered for the next test.
		Platform.removeLogListener(listener);
		// Comparing with an empty list prints every collected status on failure.
		assertEquals(List.of(), errors);
	}

	@Test
	public void viewsAndEditorsOpenById() throws CoreException {
		IWorkbenchPage page = window.getActivePage();
		for (IConfigurationElement view : own("org.eclipse.ui.views", "view")) {
			// The created part's class must be exactly the class that plugin.xml names for the
			// view id.
			assertEquals(view.getAttribute("class"), page.showView(view.getAttribute("id")).getClass().getName());
		}
		String[][] editors = { { "Obj.os", "com.weldero.oclipse.ui.editor.OScriptSourceEditor" },
				{ "script.e", "com.weldero.oclipse.ui.editor.OScriptEditor" },
				{ "page.html", "com.weldero.oclipse.ui.editor.WebLingoEditor" } };
		for (String[] editor : editors) {
			IEditorPart part = IDE.openEditor(page, project.getFile(editor[0]), editor[1]);
			// Opening by an explicit editor id must give that editor rather than a default chosen
			// by file name.
			assertEquals(editor[1], part.getSite().getId());
		}
		// Drains pending UI events, so errors from work the opened parts queued are logged before
		// noErrorLogged checks.
		flush();
	}

	@Test
	public void wizardsAndPagesOpen() throws CoreException {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWizardRegistry[] registries = { workbench.getNewWizardRegistry(), workbench.getImportWizardRegistry(),
				workbench.getExportWizardRegistry() };
		String[] points = { "newWizards", "importWizards", "exportWizards" };
		for (int i = 0; i < points.length; i++) {
			// Index i pairs each wizard extension point with its registry: new, import and export.
			for (IConfigurationElement element : own("org.eclipse.ui." + points[i], "wizard")) {
				IWorkbenchWizard wizard = registries[i].findWizard(element.getAttribute("id")).createWizard();
				wizard.init(workbench, StructuredSelection.EMPTY);
				WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
				// create builds the dialog's shell and pages without opening it, and the current
				// page must then have its control.
				dialog.create();
				assertNotNull(dialog.getCurrentPage().getControl(), element.getAttribute("id"));
				dialog.close();
			}
		}
		for (IConfigurationElement element : own("org.eclipse.ui.preferencePages", "page")) {
			String id = element.getAttribute("id");
			// The dialog is limited to this one page and opens with it selected.
			assertPageOpens(element, PreferencesUtil.createPreferenceDialogOn(window.getShell(), id, new String[] { id }, null));
		}
		// The property dialog's element is a proxy IOScriptServer whose getEclipseProject answers
		// the test project; its other methods give false, an empty list or null.
		IOScriptServer server = Fakes.of(IOScriptServer.class, "getEclipseProject", project);
		for (IConfigurationElement element : own("org.eclipse.ui.propertyPages", "page")) {
			String id = element.getAttribute("id");
			assertPageOpens(element, PreferencesUtil.createPropertyDialogOn(window.getShell(), server, id, new String[] { id }, null));
		}
	}

	@Test
	public void commandsEnabledWhereHandlersSay() throws CoreException {
		IWorkbenchPage page = window.getActivePage();
		IDE.openEditor(page, project.getFile("Obj.os"), "com.weldero.oclipse.ui.editor.OScriptSourceEditor");
		// With the source editor active, Xlate is enabled and runScript is not.
		assertTrue(enabled("com.weldero.oclipse.ui.commands.Xlate"));
		assertTrue(!enabled("com.weldero.oclipse.runScript"));
		IDE.openEditor(page, project.getFile("script.e"), "com.weldero.oclipse.ui.editor.OScriptEditor");
		// With the script editor active, runScript becomes enabled.
		assertTrue(enabled("com.weldero.oclipse.runScript"));
		page.showView("com.weldero.oclipse.ui.view.module.ModuleView");
		// Once the module view is the active part, Xlate is off but the marker export command is
		// on.
		assertTrue(!enabled("com.weldero.oclipse.ui.commands.Xlate"));
		assertTrue(enabled("com.weldero.oclipse.ui.commands.ExportOScriptProblemMarkers"));
	}

	private static void assertPageOpens(IConfigurationElement element, PreferenceDialog dialog) {
		// Non-blocking, so open returns and the test can check the selected page and close the
		// dialog itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		assertEquals(element.getAttribute("class"), dialog.getSelectedPage().getClass().getName());
		dialog.close();
	}

	private boolean enabled(String commandId) {
		flush();
		Command command = window.getService(ICommandService.class).getCommand(commandId);
		// Pushes the handler service's current evaluation context to the command, so isEnabled
		// reflects the handler for the active part.
		command.setEnabled(window.getService(IHandlerService.class).getCurrentState());
		return command.isEnabled();
	}

	private static List<IConfigurationElement> own(String point, String name) {
		List<IConfigurationElement> result = new ArrayList<IConfigurationElement>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(point)) {
			// Keeps elements of the asked kind that this plug-in contributed, matched by
			// contributor name against the plug-in ID.
			if (element.getName().equals(name) && OclipsePlugin.getID().equals(element.getContributor().getName())) {
				result.add(element);
			}
		}
		// An empty list would let a test pass without checking anything, so it fails with the
		// extension point's name.
		assertTrue(!result.isEmpty(), point);
		return result;
	}

	private static void flush() {
		// readAndDispatch returns false once no event is waiting, which ends the loop.
		while (Display.getCurrent().readAndDispatch()) {
			// let the parts and handlers settle
		}
	}
}
