package com.weldero.oclipse;

import com.weldero.oclipse.builder.OmniBuilder;

import java.util.Arrays;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Nature com.weldero.cside.oscriptNature of the OScript source projects, the projects that are
 * built. Configuring it puts the OmniBuilder into the build spec.
 */
public class OScriptNature implements IProjectNature {

	private IProject fProject;

	/**
	 * Adds the builder unless the build spec already has it. The workspace configures the nature
	 * when it is added, and AbstractProjectMaker configures it once more.
	 */
	@Override
	public void configure() throws CoreException {
		IProjectDescription description = fProject.getDescription();
		ICommand[] commands = description.getBuildSpec();
		for (ICommand command : commands) {
			if (OmniBuilder.BUILDER_ID.equals(command.getBuilderName())) {
				return;
			}
		}
		ICommand command = description.newCommand();
		command.setBuilderName(OmniBuilder.BUILDER_ID);
		commands = Arrays.copyOf(commands, commands.length + 1);
		commands[commands.length - 1] = command;
		description.setBuildSpec(commands);
		fProject.setDescription(description, null);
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
