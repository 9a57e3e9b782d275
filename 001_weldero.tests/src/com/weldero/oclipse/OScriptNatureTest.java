package com.weldero.oclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.oclipse.builder.OmniBuilder;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.Test;

/**
 * The OScript nature puts the OmniBuilder into a new source project's build spec. Needs the
 * workspace and the nature's plugin.xml registration.
 */
public class OScriptNatureTest {

	@Test
	public void configureAddsBuilderOnce() throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("oscriptNatureTest");
		project.create(null);
		project.open(null);
		try {
			// As AbstractProjectMaker does it: the workspace configures the added nature, then the
			// maker configures it again.
			IProjectDescription description = project.getDescription();
			description.setNatureIds(new String[] { OclipseConstants.OSCRIPT_NATURE_ID });
			project.setDescription(description, null);
			project.getNature(OclipseConstants.OSCRIPT_NATURE_ID).configure();
			assertEquals(1, Arrays.stream(project.getDescription().getBuildSpec())
					.filter(command -> OmniBuilder.BUILDER_ID.equals(command.getBuilderName())).count());
		} finally {
			project.delete(true, null);
		}
	}
}
