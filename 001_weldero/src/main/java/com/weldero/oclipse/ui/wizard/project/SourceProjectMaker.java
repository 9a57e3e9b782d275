/*
 * Creates the source project that pairs with an already created server project, using the wizard
 * page's name and, unless defaults are chosen, its location. The server project is recorded both
 * in the Livelink properties and as a persistent property, after which the project is registered
 * with the OScript model and its source and build folders are created.
 */
package com.weldero.oclipse.ui.wizard.project;

import com.weldero.oclipse.LivelinkProjectProperties;
import com.weldero.oclipse.PersistentPropertyNames;
import com.weldero.oclipse.model.oscript.IOScriptProject;
import com.weldero.oclipse.model.oscript.OScriptModelManager;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class SourceProjectMaker extends AbstractProjectMaker {
	/**
	 * The server project this source project belongs to, fixed at construction.
	 */
	private IProject serverProject;
	private IOScriptProject oscriptProject;
	
	public SourceProjectMaker(IProject serverProject,
			ProjectCreationPage wizardPage) {
		super(wizardPage);
		this.serverProject = serverProject;
	}

	@Override
	protected String getProjectName() {
		return this.wizardPage.getProjectName();
	}

	@Override
	protected IPath getProjectLocation() {
		if (this.wizardPage.useDefaults()) {
			return null;
		} else {
			return this.wizardPage.getLocationPath();
		}
	}

	@Override
	protected String getProjectNatureId() {
		return "com.weldero.cside.oscriptNature";
	}

	@Override
	protected void createProjectFiles(LivelinkProjectProperties props,
			IProgressMonitor monitor) throws CoreException, IOException {
		// nothing to do here
	}

	@Override
	protected void configureProjectProperties(LivelinkProjectProperties props) {
		props.setServerProject(this.serverProject);

	}

	@Override
	protected void addProjectToModel() throws CoreException, IOException {
		// The server name is set as a persistent property before registration, and the folders are
		// created only on the model project that addSourceProject returns.
		this.project.setPersistentProperty(
				PersistentPropertyNames.PROJECT_SERVERPROJECT,
				this.serverProject.getName());
		oscriptProject = OScriptModelManager.getOScriptModel().addSourceProject(
				this.project);
		oscriptProject.createSourceFolder();
		oscriptProject.createBuildFolder();
	}
}
