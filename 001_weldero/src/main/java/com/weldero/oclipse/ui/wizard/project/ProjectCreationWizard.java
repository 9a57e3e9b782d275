/*
 * Eclipse new-project wizard that creates a server project and a source project for one OT home
 * directory. performFinish runs a ProjectCreationOperation inside the wizard container as a
 * workspace operation. The operation reuses the server project whose OT home matches the page's,
 * otherwise builds one with ServerProjectMaker, and then builds the source project against it with
 * SourceProjectMaker. doAddPages, doInit and getProjectCreationOperation are the hooks subclasses
 * override to change the page, the window title and the operation. On success, the perspective is
 * switched according to the extension's configuration element.
 */
package com.weldero.oclipse.ui.wizard.project;

import com.weldero.cside.diag.OscriptWorkspace;
import com.weldero.oclipse.LivelinkProjectProperties;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.OclipseUtils;
import com.weldero.oclipse.model.oscript.IOScriptProject;
import com.weldero.oclipse.ui.wizard.Messages;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

public class ProjectCreationWizard extends Wizard implements INewWizard, IExecutableExtension {
	public static final String ID = "com.weldero.oclipse.ui.wizard.NewWizardProjectCreation";
    private ProjectCreationPage wizardPage;
    /**
     * Supplied by setInitializationData when the workbench creates the wizard from its extension,
     * and passed to updatePerspective after a successful finish.
     */
    private IConfigurationElement fConfigElement;

    protected IProject serverProject;
    protected IProject sourceProject;

    protected IOScriptProject oscriptProject;
    /**
     * Written by both the operation and createProjects; createProjects overwrites it with the
     * final result once the container returns.
     */
    protected boolean projectCreationSuccessful = false;

    /**
     * @see org.eclipse.jface.wizard.IWizard#addPages()
     */
    public void addPages()
    {
        doAddPages();
    }

    /**
     * @see org.eclipse.ui.INewWizard#init(org.eclipse.ui.IWorkbench, IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection currentSelection)
    {
        doInit();
    }

    public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data)
    {
        fConfigElement = cfig;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    public boolean performFinish()
    {
        // The perspective is switched only when creation finished without an exception or a
        // cancellation.
        boolean success = createProjects();
        if( success ){
            BasicNewProjectResourceWizard.updatePerspective(fConfigElement);
        }
        return success;
    }

    protected void doAddPages()
    {
        wizardPage = new ProjectCreationPage("newProjectPage");
        wizardPage.setTitle(Messages.ProjectCreationWizard_createOscriptProject_title);
        wizardPage.setDescription(Messages.ProjectCreationWizard_createOscriptProject_description);
        addPage(wizardPage);
    }

    protected void doInit()
    {
        setNeedsProgressMonitor(true);
        setWindowTitle(Messages.ProjectCreationWizard_newOScriptProject);
    }

    private boolean createProjects()
    {
        try
        {
            // With fork false the operation runs in the UI thread, and cancelable true enables the
            // Cancel button. WorkspaceModifyOperation reports cancellation as an
            // InterruptedException, which ends the attempt without an error dialog. It wraps other
            // failures in an InvocationTargetException, whose cause is logged and shown.
            getContainer().run(false, true, getProjectCreationOperation());
            projectCreationSuccessful = true;
        }
        catch (InterruptedException e)
        {
            projectCreationSuccessful = false;
        }
        catch (InvocationTargetException e)
        {
            projectCreationSuccessful = false;
            Throwable t = e.getCause();
            if (t != null)
            {
                OclipsePlugin.logAndShowError(
                        Messages.ProjectCreationWizard_errorCreatingProject,
                        null, t);
            }
            else
            {
                OclipsePlugin
                        .logAndShowError(
                                Messages.ProjectCreationWizard_errorCreatingProject,
                                Messages.ProjectCreationWizard_unknownErrorOccured,
                                null);
            }
        }
        catch (Throwable t)
        {
            projectCreationSuccessful = false;
            OclipsePlugin.logAndShowError(
                    Messages.ProjectCreationWizard_errorCreatingProject, null,
                    t);
        }

        return projectCreationSuccessful;
    }

    protected ProjectCreationOperation getProjectCreationOperation()
    {
        return new ProjectCreationOperation();
    }

    protected class ProjectCreationOperation extends WorkspaceModifyOperation
    {

        protected void execute(IProgressMonitor monitor)
                throws CoreException, InvocationTargetException,
                InterruptedException
        {
            try
            {
                // The 100 units are split evenly: 50 for the server project when one must be
                // created and 50 for the source project.
                SubMonitor progress = SubMonitor.convert(monitor, 100);
                progress.setTaskName(Messages.ProjectCreationWizard_creatingProject);

                IPath otHomePath = new Path(wizardPage.getOTHome());

                IProject serverProject = getExistingProjectIfSelected(otHomePath, OclipseUtils.isWindows());

                if (serverProject == null)
                {
                    progress.subTask(Messages.ProjectCreationWizard_creatingServerProject);
                    ServerProjectMaker serverProjectMaker = new ServerProjectMaker(
                            wizardPage);
                    serverProjectMaker.execute(progress.newChild(50));
                    serverProject = serverProjectMaker.getProject();
                }

                // When an existing server project was reused, nothing has been consumed yet.
                // Setting the remaining work to 50 rescales the monitor so the source project step
                // fills the whole bar instead of half.
                progress.setWorkRemaining(50);
                if (progress.isCanceled())
                {
                    OclipsePlugin.log(Messages.ProjectCreationWizard_canceled);
                    // Checked between the two projects; a server project already created by this
                    // run is kept when the user cancels here.
                    throw new InterruptedException();
                }

                progress.subTask(Messages.ProjectCreationWizard_creatingSourceProject);
                (new SourceProjectMaker(serverProject, wizardPage))
                        .execute(progress.newChild(50));

                projectCreationSuccessful = true;
            }
            finally
            {
                if (monitor != null)
                {
                    monitor.done();
                }
            }
        }

        /**
         * Returns the first server project whose OT home container location equals the given path
         * as an OS string. The comparison ignores case when isWindows is true and is exact
         * otherwise, so C:\OT and c:\ot match only on Windows. Projects whose properties cannot be
         * read are logged and skipped, and null means none matched.
         */
        protected IProject getExistingProjectIfSelected(IPath otHomePath, boolean isWindows)
        {
            for (IProject project : OscriptWorkspace.getWorkSpace()
                    .getServerProjects())
            {
                try
                {
                    LivelinkProjectProperties props = LivelinkProjectProperties
                            .getInstance(project);
                    IPath projectOTHome = props.getOTHomeContainer().getLocation();

                    OclipsePlugin.trace(String.format("Comparing OTHOME locations '%s' and '%s'",
                                                      projectOTHome.toString(),
                                                      otHomePath.toString()));
                    if (isWindows)
                    {
                        if (projectOTHome.toOSString().equalsIgnoreCase(
                                otHomePath.toOSString()))
                        {
                            return project;
                        }
                    } else if (projectOTHome.toOSString().equals(
                            otHomePath.toOSString()))
                    {
                        return project;
                    }
                }
                catch (IOException e)
                {
                    OclipsePlugin.logError(String.format(
                            "Cannot determine project nature (%s)",
                            project.getName()), e);
                }
            }
            return null;
        }
    }

}
