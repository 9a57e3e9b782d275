/*
 * Rebuilds every ospace of a project. It clears workspace runtime error markers and the project's
 * ospace problem markers, collects all of the project's ospaces and warns about any that another
 * project also holds. It then compiles them all through buildOSpaces. A static cache keyed by
 * project name remembers each project's ospaces across builds so later builds of other projects
 * can be compared against it. Full builds have nothing to save.
 */
package com.weldero.oclipse.builder.oscript;

import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptProject;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.OScriptModelManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SubMonitor;

public class FullBuildStrategy extends AbstractBuildStrategy {
	
	/**
	 * Holds the same project that is also stored in the inherited field.
	 */
	private IProject project;
	/**
	 * Shared by every instance. It maps a project name to the ospace list from that project's
	 * latest full build.
	 */
	private final static Map<String,List<IOSpace>> projectOSpaceCache = new HashMap<String, List<IOSpace>>();
	
	
	public FullBuildStrategy(IProject project, TypeDigest digest) {
		super(project, digest);
		this.project = project;
	}

	/**
	 * Progress weights are 1+1+18+1+79 out of 100. Decorations are refreshed even when the build
	 * throws.
	 */
	@Override
	public void build(IProgressMonitor monitor) throws CoreException
	{
		try {
			SubMonitor progress = SubMonitor.convert(monitor, 100);
			deleteRuntimeErrorMarkers();
			
			progress.worked(1);
			IOScriptProject oscriptProject = OScriptModelManager.getOScriptModel().getProject(project);

			project.deleteMarkers("com.weldero.cside.ospaceProblemMarker",
					true, IResource.DEPTH_INFINITE);
			progress.worked(1);
			
			// Get all Ospaces for this oscript project:
			List<IOSpace> ospaces = getAllOspaces(oscriptProject, progress.newChild(18));
			// Conflicts are only logged, and the build continues with the same list.
			checkDuplicateOSpaces(oscriptProject, ospaces);
			progress.worked(1);

			// Build all ospaces:
			buildOSpaces(ospaces, progress.newChild(79));
		} finally {
			updateOScriptExplorerDecorations();
			if (monitor != null) monitor.done();
		}
	}

	/* (non-Javadoc)
	 * @see com.weldero.oclipse.builder.oscript.AbstractBuildStrategy#saveOSpaces(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void saveOSpaces(IProgressMonitor monitor) throws CoreException {
		// Nothing to save for full builds
	}
	
	/**
	 * Find duplicated ospaces between this project and other projects.
	 */
	private void checkDuplicateOSpaces(IOScriptProject oscriptProject, List<IOSpace> ospaces) {
		String projectName = oscriptProject.getName();
		List<OclipseCoreException> exceptions = new ArrayList<OclipseCoreException>();
		
		// Drops this project's own earlier entry so that its ospaces are not reported as clashing
		// with themselves.
		projectOSpaceCache.remove(projectName);
		for(String otherProject : projectOSpaceCache.keySet()) {
			for(IOSpace ospace : ospaces) {
				// Matches use the list's contains. Example: if P1 is cached with [X] and P2 builds
				// [X, Y], one warning is raised for X, naming P1.
				if(projectOSpaceCache.get(otherProject).contains(ospace)) {
					exceptions.add(new OclipseCoreException(
							"ospace \"" + ospace.getName() + "\" aready exists in other project \"" + otherProject + "\""));
				}
			}
		}
		
		// Caches the same list object that is later passed to buildOSpaces, which removes from it
		// any ospaces that fail to parse.
		projectOSpaceCache.put(projectName, ospaces);
		
		if(!exceptions.isEmpty()) {
			IStatus status;
			// Uses WARNING severity and is only logged, so a duplicate never fails the build.
			MultiStatus multiStatus = new MultiStatus(OclipsePlugin.getID(), IStatus.WARNING,
					"Project \"" + projectName + "\" has ospaces conflict with other project", null);
			for(OclipseCoreException e : exceptions) {
				multiStatus.add(e.getStatus());
			}
			status = multiStatus;
			OclipsePlugin.log(status);			
		}
		
	}
	
}
