/*
 * Variant of the project wizard that creates only a server project, flagged for remote debugging,
 * with no source project and no reuse of an existing server project. It swaps in its own page,
 * title and operation through the parent's hooks. Its operation hands the whole monitor to a
 * RemoteServerProjectMaker, whose createProject marks the monitor done.
 */
package com.weldero.oclipse.ui.wizard.project;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class RemoteDebugProjectCreationWizard extends ProjectCreationWizard {
    public static final String ID = "com.weldero.oclipse.ui.wizard.NewWizardRemoteDebugProjectCreation";
    private RemoteDebugProjectCreationPage wizardPage;

    protected void doAddPages() {
        wizardPage = new RemoteDebugProjectCreationPage("newProjectPage");
        wizardPage.setTitle("Create an OScript Remote Debug project");
        wizardPage.setDescription("Create a new OScript Remote Debug project.");
        addPage(wizardPage);
    }

    protected void doInit() {
        setNeedsProgressMonitor(true);
        setWindowTitle("New OScript Remote Debug Project");
    }

    protected ProjectCreationOperation getProjectCreationOperation() {
        return new RemoteProjectCreationOperation();
    }

    /**
     * Replaces the parent's execute entirely, so the existing server project lookup and the source
     * project step do not run here.
     */
    private class RemoteProjectCreationOperation extends ProjectCreationOperation {

        protected void execute(IProgressMonitor monitor)
                throws CoreException, InvocationTargetException,
                InterruptedException {
            RemoteServerProjectMaker serverProjectMaker = new RemoteServerProjectMaker(
                    wizardPage);
            serverProjectMaker.execute(monitor);
        }
    }
}
