/*
 * Sets up the new-object wizard. It adds one NewObjectWizardPage that shares a NewObjectController
 * with the wizard. getParameters copies the page's source folder, package, parent and object names
 * into the controller, and doCreateElement has the controller create the object.
 */
package com.weldero.oclipse.ui.wizard.object;

import com.weldero.oclipse.ui.wizard.Messages;
import com.weldero.oclipse.ui.wizard.NewOScriptElementWizard;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

public class NewObjectWizard extends NewOScriptElementWizard {
    private NewObjectWizardPage page;
    private NewObjectController controller = new NewObjectController();
    public static final String ID = "com.weldero.oclipse.ui.wizard.NewObjectWizard";

    @Override
    public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
        super.init(workbench, currentSelection);
        // The dialog is set to run without a progress monitor.
        setNeedsProgressMonitor(false);
        setWindowTitle(Messages.NewObjectWizard_newObject);
    }

    @Override
    public void addPages() {
        // Any pages the base class adds come before the object page.
        super.addPages();
        
        page = new NewObjectWizardPage(controller);
        page.setTitle(Messages.NewObjectWizard_newObject);
        page.setDescription(Messages.NewObjectWizard_createNewOscriptObject);
        // The element selected when the wizard opened lets the page prefill its package or parent
        // field.
        page.setSelectedElement(selectedElement);
        addPage(page);
    }

    @Override
    protected void doCreateElement(IProgressMonitor monitor) throws CoreException, IOException {
        controller.createObject(monitor);
    }
    
    @Override
    protected void getParameters() {
        controller.setSourceFolder(page.getSourceFolder());
        controller.setPackageName(page.getPackageName());
        controller.setParentName(page.getParentName());
        controller.setObjectName(page.getObjectName());
    }
}
