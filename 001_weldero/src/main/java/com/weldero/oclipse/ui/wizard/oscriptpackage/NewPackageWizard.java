/*
 * Wizard that gathers a source folder, a parent package name and a package name on one page and
 * hands them to a NewPackageController, which does the creation. The page and the wizard share one
 * controller instance: getParameters copies the page's current field values into it, and
 * doCreateElement then calls createPackage with the monitor it is given.
 */
package com.weldero.oclipse.ui.wizard.oscriptpackage;

import com.weldero.oclipse.ui.wizard.Messages;
import com.weldero.oclipse.ui.wizard.NewOScriptElementWizard;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

public class NewPackageWizard extends NewOScriptElementWizard {

    public static final String ID = "com.weldero.oclipse.ui.wizard.NewPackageWizard";
    private NewPackageWizardPage page;
    private NewPackageController controller = new NewPackageController();

    @Override
    public void init(final IWorkbench workbench, final IStructuredSelection currentSelection) {
        super.init(workbench, currentSelection);
        this.setNeedsProgressMonitor(false);
        this.setWindowTitle(Messages.NewPackageWizard_newPackage);
    }

    @Override
    public void addPages() {
        super.addPages();

        this.page = new NewPackageWizardPage(this.controller);
        this.page.setTitle(Messages.NewPackageWizard_newPackage);
        this.page.setDescription(Messages.NewPackageWizard_createOscriptPackage);
        // The selection is handed over before JFace builds the page's controls, so the parent
        // package field can be prefilled from it.
        this.page.setSelectedElement(this.selectedElement);
        addPage(this.page);
    }

    @Override
    protected void doCreateElement(final IProgressMonitor monitor) throws CoreException {
        this.controller.createPackage(monitor);
    }

    @Override
    protected void getParameters() {
        this.controller.setSourceFolder(this.page.getSourceFolder());
        this.controller.setPackageParent(this.page.getPackageParent());
        this.controller.setPackageName(this.page.getPackageName());
    }

}
