/*
 * Wizard that collects a source folder, a module name and an OSpace name on one page and passes
 * them to a shared NewOSpaceController. getParameters copies the page values into the controller,
 * and doCreateElement then calls createOSpace and discards the returned OSpace. CoreException and
 * IOException pass up to the base wizard.
 */
package com.weldero.oclipse.ui.wizard.ospace;

import com.weldero.oclipse.ui.wizard.Messages;
import com.weldero.oclipse.ui.wizard.NewOScriptElementWizard;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

public class NewOSpaceWizard extends NewOScriptElementWizard {

    public static final String ID = "com.weldero.oclipse.ui.wizard.NewOSpaceWizard";
    private NewOSpaceWizardPage page;
    private NewOSpaceController controller = new NewOSpaceController();

    @Override
    public void init(final IWorkbench workbench, final IStructuredSelection currentSelection) {
        super.init(workbench, currentSelection);
        this.setNeedsProgressMonitor(false);
        this.setWindowTitle(Messages.NewOSpaceWizard_newOSpace);
    }

    @Override
    public void addPages() {
        super.addPages();

        this.page = new NewOSpaceWizardPage(this.controller);
        this.page.setTitle(Messages.NewOSpaceWizard_newOSpace);
        this.page.setDescription(Messages.NewOSpaceWizard_createANewOSpace);
        // The selection is handed over before JFace creates the page's controls, so a selected
        // module can prefill the module field.
        this.page.setSelectedElement(this.selectedElement);
        addPage(this.page);
    }

    @Override
    protected void doCreateElement(final IProgressMonitor monitor) throws CoreException, IOException {
        this.controller.createOSpace(monitor);
    }

    @Override
    protected void getParameters() {
        this.controller.setSourceFolder(this.page.getSourceFolder());
        this.controller.setModuleName(this.page.getModule());
        this.controller.setOSpaceName(this.page.getOSpaceName());
    }

}
