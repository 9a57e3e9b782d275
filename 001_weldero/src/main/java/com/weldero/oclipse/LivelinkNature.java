package com.weldero.oclipse;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Nature com.weldero.cside.livelinkNature of the server projects. They are not built, so it
 * configures nothing.
 */
public class LivelinkNature implements IProjectNature {

	private IProject fProject;

	@Override
	public void configure() throws CoreException {
	}

	@Override
	public void deconfigure() throws CoreException {
	}

	@Override
	public IProject getProject() {
		return fProject;
	}

	@Override
	public void setProject(IProject project) {
		fProject = project;
	}
}
