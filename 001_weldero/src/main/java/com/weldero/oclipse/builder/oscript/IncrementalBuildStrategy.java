package com.weldero.oclipse.builder.oscript;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.PersistentPropertyNames;
import com.weldero.oclipse.builder.BuildContext;
import com.weldero.oclipse.builder.Messages;
import com.weldero.oclipse.model.oscript.IOScriptProject;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oscript.compiler.OScriptSourceCompiler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Encapsulates the behavior for incrementally building the dirty objects in the 
 * changed OSpaces. Builds are driven through resource deltas provided by the Eclipse 
 * Build system.
 *
 */
public class IncrementalBuildStrategy extends AbstractBuildStrategy {
	private IResourceDelta delta;
	/**
	 * Changed files per ospace, compiled one object at a time. Ospaces moved to a full build are
	 * removed from it.
	 */
	private Map<IOSpace, List<IResource>> ospaceBuildMap = new HashMap<IOSpace, List<IResource>>();
	/**
	 * Ospaces needing a full rebuild because a file was added, removed, or has no known object.
	 */
	private Set<IOSpace> fullBuildOSpaces = new HashSet<IOSpace>();
	private IProject project;
	/**
	 * Filled during build and read by saveOSpaces, so saveOSpaces only has work after build has
	 * run.
	 */
	private Set<IOSpace> ospacesToSave = new HashSet<IOSpace>();
	/**
	 * Holds only CHANGED files whose object was found.
	 */
	private Map<IFile, IOSpaceObject> objectFileMap = new HashMap<IFile, IOSpaceObject>();
	
	/**
	 * @param delta Resource change information from the Eclipse builder.
	 */
	public IncrementalBuildStrategy(IProject project, TypeDigest digest, IResourceDelta delta) {
		super(project, digest);
		this.project = project;
		this.delta = delta;
	}

	/**
	 * Builds only the source files that have changed in a project. 
	 * 
	 * Algorithm is as follows.
	 * 		Find deltas for each OSpace in the project, list of changed file nodes in the source tree. 
	 * 		Scan the delta list for added or deleted resources and for unknown objects.
	 * 		IFF there are none:
	 * 			Compile changed objects and mark the corresponding ospace for saving
	 * 		Else:
	 * 			Do a full ospace rebuild. 
	 */
	@Override
	public void build(IProgressMonitor monitor) throws CoreException {
		try {
			OclipsePlugin.log(MessageFormat.format(Messages.Build_Incremental_Project__0__, this.project.getName()));

			// Four units: markers, ospace lookup, delta scan, and compiling.
			SubMonitor progress = SubMonitor.convert(monitor,4);
			deleteRuntimeErrorMarkers();
			progress.worked(1);
			
			// find all ospaces in the project
			IOScriptProject oscriptProject = OScriptModelManager.getOScriptModel().getProject(project);
			List<IOSpace> allOSpaces = getAllOspaces(oscriptProject, progress.newChild(1));
			
			// Find changes in an ospace (delta)  
			SubMonitor loopProgress = progress.newChild(1).setWorkRemaining(allOSpaces.size());
			for (IOSpace ospace : allOSpaces) {
				IResourceDelta ospaceDelta = findDeltaForOSpace(delta, ospace);
				// Null means the ospace folder does not appear in the delta.
				if (ospaceDelta == null) continue; // doesn't have any changes
				processOSpaceDelta(ospace, ospaceDelta, loopProgress.newChild(1));
				if (loopProgress.isCanceled()) break;
			}
			// A cancel during the scan returns before anything is compiled.
			if (progress.isCanceled()) return;
			progress.setWorkRemaining(2);
			
			// full builds first:
			incrementalBuildOspaces(fullBuildOSpaces, progress.newChild(1));
			
			// incremental updates for the remaining resources:
			progress.setWorkRemaining(1);
			// Progress is counted per ospace, not per file.
			loopProgress = progress.newChild(1).setWorkRemaining(ospaceBuildMap.values().size());
			for (List<IResource> resources : ospaceBuildMap.values()) {
				for (IResource resource : resources) {
					if (resource instanceof IFile) {
						loopProgress.setTaskName(MessageFormat.format(
								Messages.Build_OScript_Compile_Resource__0__, resource.getName()));
						
						OclipsePlugin.trace(MessageFormat.format(
								Messages.Build_OScript_Compile_Resource__0__, resource.getName()));
						
						IFile file = (IFile)resource;
						// Non-null here. Only CHANGED files with a found object are mapped, and
						// any ospace that hit an unknown file was removed from ospaceBuildMap by
						// the full build.
						IOSpaceObject object = objectFileMap.get(file);
						
						OScriptSourceCompiler.compileObject(object, file, digest);
						ospacesToSave.add(object.getOSpace());
					}
				}
				loopProgress.worked(1);
			}
		} finally {
			updateOScriptExplorerDecorations();
			BuildContext.getContext().finish();
			if (monitor != null) monitor.done();
		}
	}
	
	private void processOSpaceDelta(IOSpace ospace, IResourceDelta ospaceDelta, IProgressMonitor monitor) throws CoreException {
		try {
			SubMonitor subMonitor = SubMonitor.convert(monitor, Messages.Build_OScript_FindDelta, 1);
			List<IResource> ospaceResources = new ArrayList<IResource>();
			// Every ospace with a delta gets an entry, even one with no files.
			ospaceBuildMap.put(ospace, ospaceResources);
			List<IResourceDelta> resourceDeltas = getDeltaFileNodes(ospaceDelta);
			
			SubMonitor loopMonitor = subMonitor.newChild(1).setWorkRemaining(resourceDeltas.size());
			for (IResourceDelta ospaceFileDelta : resourceDeltas) {
				// Only a content change to an existing file can be compiled alone. Any other kind
				// forces a full ospace rebuild.
				if (ospaceFileDelta.getKind() == IResourceDelta.CHANGED) {
					IFile objectSourceFile = (IFile)ospaceFileDelta.getResource();
					objectSourceFile.deleteMarkers("com.weldero.cside.ospaceProblemMarker", true, IResource.DEPTH_INFINITE);
					IOSpaceObject object = OScriptSourceCompiler.getObject(objectSourceFile);
					if (object == null) {
						// No known object for this file, so the ospace needs a full rebuild
						fullBuildOSpaces.add(ospace);
						// One unknown file is enough to rebuild the whole ospace, so the remaining
						// deltas are not scanned.
						break;
					}
					objectFileMap.put(objectSourceFile, object);
					ospaceResources.add(ospaceFileDelta.getResource());
				} else {
					// Remove the stored object name (not an IOSpace object name, be careful)
					if (ospaceFileDelta.getKind() == IResourceDelta.ADDED) {
						ospaceFileDelta.getResource().setPersistentProperty(PersistentPropertyNames.FILE_OBJECTNAME, null);
					}
					
					fullBuildOSpaces.add(ospace);
					break;
				}
				loopMonitor.worked(1);
			}
		} finally {
			if (monitor != null) monitor.done();
		}
	}
	
	private void incrementalBuildOspaces(Set<IOSpace> ospaces, IProgressMonitor monitor) throws CoreException {
		try {
			SubMonitor subMonitor = SubMonitor.convert(monitor, 10);
			for (IOSpace ospace : ospaces) {
				// Keeps the per-file loop in build from compiling these ospaces a second time.
				ospaceBuildMap.remove(ospace);
			}
			// Eight of the ten units go to the build. An empty set still calls buildOSpaces, which
			// then has nothing to parse or build.
			subMonitor.setWorkRemaining(8);
			buildOSpaces(ospaces, subMonitor.newChild(8));
		} finally {
			if (monitor != null) monitor.done();
		}
	}
	
	/**
	 * Returns the delta whose resource path equals the ospace folder path, or null if there is
	 * none. The first match is kept and its subtree is not visited.
	 */
	private IResourceDelta findDeltaForOSpace(IResourceDelta rootDelta, final IOSpace ospace) throws CoreException {
		final IResourceDelta[] ospaceDelta = {null};
		rootDelta.accept(new IResourceDeltaVisitor() {
			@Override
			public boolean visit(IResourceDelta delta) throws CoreException {
				IPath ospacePath = ospace.getFolder().getFullPath();
				IPath deltaPath = delta.getResource().getFullPath();
				if (ospacePath.equals(deltaPath)) {
					ospaceDelta[0] = delta;
					return false; // will stop this visit branch
				}
				return true;
			}
		});
		return ospaceDelta[0];
	}
	
	/**
	 * Collects file deltas at every depth of the subtree, whatever their kind.
	 */
	private List<IResourceDelta> getDeltaFileNodes(IResourceDelta rootDelta) throws CoreException {
		final List<IResourceDelta> fileDeltas = new ArrayList<IResourceDelta>();
		rootDelta.accept(new IResourceDeltaVisitor() {
			@Override
			public boolean visit(IResourceDelta delta) throws CoreException {
				if (delta.getResource() instanceof IFile) {
					fileDeltas.add(delta);
				}
				return true;
			}
		});
		return fileDeltas;
	}

	/* (non-Javadoc)
	 * @see com.weldero.oclipse.builder.oscript.AbstractBuildStrategy#saveOSpaces(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void saveOSpaces(IProgressMonitor monitor) throws CoreException {
		try {
			// One unit per ospace marked during build.
			SubMonitor progress = SubMonitor.convert(monitor, ospacesToSave.size());
			for (IOSpace ospace : ospacesToSave) {
				ospace.save();
				progress.worked(1);
			}
		} finally {
			if (monitor != null) monitor.done();
		}
	}
	
}
