/*
 * Sets up the new-module wizard. It adds a single main page that shares one NewModuleController
 * with the wizard. In getParameters it copies the page's source folder, OSpace name and version
 * into that controller. In doCreateElement the controller builds the module.
 */
package com.weldero.oclipse.ui.wizard.module;

import com.weldero.oclipse.ui.wizard.Messages;
import com.weldero.oclipse.ui.wizard.NewOScriptElementWizard;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

public class NewModuleWizard extends NewOScriptElementWizard {

	public static final String ID = "com.weldero.oclipse.ui.wizard.module.NewModuleWizard";

	private NewModuleMainPage page;
	private NewModuleController controller = new NewModuleController();

	@Override
	public void addPages() {
		page = new NewModuleMainPage(controller);
		page.setSelectedElement(selectedElement);
		addPage(page);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		super.init(workbench, currentSelection);
		setWindowTitle(Messages.NewModuleWizard_newModule);
	}

	@Override
	public boolean needsProgressMonitor() {
		// Returning true asks the dialog for a progress monitor, which doCreateElement hands on to
		// createModule.
		return true;
	}

	@Override
	protected void doCreateElement(IProgressMonitor monitor) throws IOException, CoreException {
		controller.createModule(monitor);
	}

	@Override
	protected void getParameters() {
		controller.setSourceFolder(page.getSourceFolder());
		controller.setOSpaceName(page.getOSpaceName());
		// The three version parts go into the array in major, minor, patch order, one string for
		// each page field.
		String[] version = { page.getVersion(NewModuleMainPage.MAJOR_VER), page.getVersion(NewModuleMainPage.MINOR_VER),
				page.getVersion(NewModuleMainPage.PATCH_VER) };
		controller.setVersion(version);
	}
}
