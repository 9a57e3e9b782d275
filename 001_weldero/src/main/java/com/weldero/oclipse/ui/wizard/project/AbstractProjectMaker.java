/*
 * Builds one Eclipse project in a fixed sequence and undoes a partial build on failure. execute
 * wraps createProject, which creates the project resource, stores its Livelink properties, opens
 * the project with a single nature, lets the subclass write its files and finally registers the
 * project with the model. Each of these steps is worth 20 of 100 progress units. Subclasses supply
 * the name, location, nature id, property settings, files and model step. If anything throws after
 * the resource exists, execute deletes the project and its .project and .livelink files, clears
 * project and rethrows, so getProject returns null after a failure.
 */
package com.weldero.oclipse.ui.wizard.project;

import com.weldero.oclipse.LivelinkProjectProperties;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.ui.wizard.Messages;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public abstract class AbstractProjectMaker
{
    /**
     * Copied from the wizard page once, at construction; later edits to the page are not seen.
     */
    protected String livelinkDir;
    protected IPath projectLocation;
    protected IProject project;
    protected ProjectCreationPage wizardPage;
    /**
     * Set to false before the build and to true only after createProject returns normally, so it
     * stays false after any failure.
     */
    protected boolean success;
    /**
     * True once project.create has succeeded, and it is the only condition under which a failure
     * triggers rollback. A project that already existed, and so made create throw, is therefore
     * not deleted.
     */
    protected boolean fProjectResourceWasCreated = false;

    /**
     * Calls the abstract getProjectName and getProjectLocation before the subclass constructor
     * body has run, so their overrides must not rely on fields the subclass initializes itself.
     * The handle is taken from the workspace root whether or not such a project exists yet.
     */
    public AbstractProjectMaker(ProjectCreationPage wizardPage)
    {
        this.wizardPage = wizardPage;
        this.project = ResourcesPlugin.getWorkspace().getRoot()
                .getProject(getProjectName());
        this.livelinkDir = wizardPage.getOTHome();
        this.projectLocation = getProjectLocation();
    }

    protected abstract IPath getProjectLocation();

    /**
     * Every Throwable, including errors and runtime exceptions, takes the same path. The project
     * is rolled back if its resource was created, cancellation is rethrown unchanged so callers
     * can tell it apart from a failure, and anything else is wrapped in an OclipseCoreException.
     */
    protected final void execute(IProgressMonitor monitor) throws CoreException
    {
        try
        {
            success = false;
            createProject(monitor);
            success = true;
        }
        catch (Throwable t)
        {
            if( fProjectResourceWasCreated && project != null )
            {
                try
                {
                    rollBackProjectCreation(project);
                }
                catch( Throwable t2 )
                {
                    // A failed rollback is only logged and reported in a warning dialog; the
                    // original failure is still the one thrown below.
                    OclipsePlugin.log(t2);
                    OclipsePlugin.showWarningDialog(
                            Messages.ProjectCreationWizard_warning,
                            Messages.ProjectCreationWizard_unableToRollBackCreation);
                }
            }
            // Cleared on every failure so that getProject returns null after a failed attempt.
            project = null;
            if (t instanceof OperationCanceledException)
            {
                throw (OperationCanceledException) t;
            }
            throw new OclipseCoreException(t);
        }
    }

    /**
     * Cancellation is checked only after the nature is set, after the files are created and after
     * the model step. A cancel requested earlier takes effect at the first of these checks, and
     * execute then rolls back the resource already created. The monitor is marked done in every
     * case.
     */
    protected final void createProject(IProgressMonitor monitor)
            throws CoreException, IOException
    {
        try
        {
            SubMonitor progress = SubMonitor.convert(monitor, 100);
            fProjectResourceWasCreated = false;
            IProjectDescription description = createProjectAndDescription();
            progress.worked(20);
            LivelinkProjectProperties props;
            try
            {
                // The properties are stored before the project is opened, and an IOException here
                // is rewrapped with a message naming the property save step.
                props = saveProjectProperties();
                progress.worked(20);
            }
            catch (IOException e)
            {
                throw new OclipseCoreException(
                        Messages.ProjectCreationWizard_couldNotSaveProperties,
                        e);
            }

            openProjectAndSetNature(description);
            progress.worked(20);

            if (progress.isCanceled())
            {
                throw new OperationCanceledException();
            }

            progress.subTask(Messages.ProjectCreationWizard_creatingProjectFiles);
            // The subclass receives a child monitor worth 20 units and reports its own progress
            // within it.
            createProjectFiles(props, progress.newChild(20));

            if (progress.isCanceled())
            {
                throw new OperationCanceledException();
            }

            progress.subTask(Messages.ProjectCreationWizard_loadingOScriptComponents);
            addProjectToModel();
            progress.worked(20);

            if (progress.isCanceled())
            {
                throw new OperationCanceledException();
            }
        }
        catch (OperationCanceledException e)
        {
            OclipsePlugin.log(Messages.ProjectCreationWizard_canceled);
            throw e;
        }
        finally
        {
            if (monitor != null)
            {
                monitor.done();
            }
        }
    }

    protected abstract String getProjectName();

    protected abstract void createProjectFiles(LivelinkProjectProperties props,
                                               IProgressMonitor monitor)
            throws CoreException, IOException;

    protected abstract void addProjectToModel() throws CoreException,
                                                       IOException;

    protected abstract void configureProjectProperties(LivelinkProjectProperties props);

    protected abstract String getProjectNatureId();

    /**
     * Creates the project resource according to user specified parameters in
     * the wizard page.
     * 
     * @return IProjectDescription
     * @throws CoreException
     */
    protected IProjectDescription createProjectAndDescription()
            throws CoreException
    {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IProjectDescription description = workspace
                .newProjectDescription(project.getName());
        // A null projectLocation leaves the description without a location, which places the
        // project in the workspace's default location.
        if (projectLocation != null)
        {
            description.setLocation(projectLocation);
        }
        project.create(description, null);
        // The flag is set only after create returns, so a create that fails leaves nothing for
        // execute to roll back.
        fProjectResourceWasCreated = true;
        return description;
    }

    protected LivelinkProjectProperties saveProjectProperties()
            throws IOException
    {
        LivelinkProjectProperties props = LivelinkProjectProperties
                .getInstance(project);
        configureProjectProperties(props);
        props.store();
        return props;
    }

    protected void openProjectAndSetNature(IProjectDescription description)
            throws CoreException
    {
        String[] projectNatures = new String[] {getProjectNatureId()};

        // The project must be open before its description can change. The nature list replaces any
        // natures on the description with exactly the one from getProjectNatureId, and that
        // nature's configure hook is then invoked explicitly.
        project.open(null);
        description.setNatureIds(projectNatures);
        project.setDescription(description, null);
        project.getNature(getProjectNatureId()).configure();
    }

    /**
     * Rolls back any changes made by the wizard. Called if a partial creation
     * of the project has taken place.
     * 
     * @param project
     *            The IProject associated with this wizard.
     */
    private void rollBackProjectCreation(IProject project) throws CoreException
    {
        // The project is deleted with deleteContent false and force true, so its files stay on
        // disk. The two metadata files are therefore located while the project still exists and
        // then removed directly. The results of File.delete are ignored, so a file that cannot be
        // removed is left behind without an error.
        if( project.exists() )
        {
            File projectFile = adaptFile(project
                    .getFile(".project"));
            File propertiesFile = adaptFile(project
                    .getFile(".livelink"));
            project.delete(false, true, null);
            if( projectFile != null && projectFile.exists() )
            {
                projectFile.delete();
            }
            if( propertiesFile != null && propertiesFile.exists() )
            {
                propertiesFile.delete();
            }
        }
    }

    /**
     * Returns null when the resource has no local file system location.
     */
    private File adaptFile(IFile iFile)
    {
        File file = null;
        IPath path = iFile.getLocation();
        if( path != null )
        {
            file = path.toFile();
        }
        return file;
    }

    public IProject getProject()
    {
        return project;
    }

}
