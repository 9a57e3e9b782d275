/*
 * Singleton that keeps script feature temp files in step with the OScript model by listening to
 * element-change events. A changed script feature, or any script feature child of a changed
 * object, has its existing temp file reloaded. A changed OSpace or an unloaded server has its temp
 * folders deleted in workspace jobs locked on the server's Eclipse project. Before deleting, those
 * jobs collect the script feature line breakpoints on the files and pass them to the breakpoint
 * manager of a running OScript debug target. It also maps a temp file back to its script feature
 * by the path layout: temp folder, OSpace folder, object-ID folder, then feature name.
 */
package com.weldero.oclipse.filesystem.scriptfeature;

import com.weldero.cside.diag.OscriptWorkspace;
import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.IHLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oclipse.debug.ui.breakpoints.AbstractOScriptLineBreakpoint;
import com.weldero.oclipse.debug.ui.breakpoints.OScriptVMBreakpointManager;
import com.weldero.oclipse.debug.ui.breakpoints.ScriptFeatureLineBreakpoint;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptElementListener;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oscript.ObjectID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;

public class ScriptFeatureFileManager implements IOScriptElementListener, IWorkbenchListener {
	private static final IHLogger log = HLogger.getLogger();
	/**
	 * Created by the first getInstance call and returned by every later one.
	 */
	private static ScriptFeatureFileManager _instance;

	/**
	 * Registering here means change events reach the manager from the first getInstance call
	 * onward.
	 */
	private ScriptFeatureFileManager() {
		OScriptModelManager.getOScriptModel().addOScriptElementListener(this);
	}

	/**
	 * Get an instance of the class.
	 *
	 * @return An instance of the feature file manager class.
	 */
	public static ScriptFeatureFileManager getInstance() {
		if (_instance == null) {
			_instance = new ScriptFeatureFileManager();
			// clear the temp directory, but only if there's exactly one server available
			List<IOScriptServer> servers = OScriptModelManager.getOScriptModel().getServers();
			// With zero or several servers, no startup clearing is scheduled here.
			if (servers.size() == 1) {
				_instance.clearTempFolder(servers.get(0));
			}
		}
		return _instance;
	}

	/**
	 * Get the feature script file for the given feature script.
	 *
	 * @param script
	 * @return {@link ScriptFeatureFile}
	 */
	public ScriptFeatureFile getScriptFeatureFile(IScriptFeature script) throws CoreException {
		// Each call builds a new ScriptFeatureFile, creating missing folders and the file; nothing
		// is cached.
		return new ScriptFeatureFile(script);
	}

	/**
	 * Get the feature script file for the given feature script.
	 *
	 * @param script
	 * @return {@link ScriptFeatureFile}
	 */
	public ScriptFeatureFile getScriptFeatureFile(IScriptFeature script, final boolean reload)
			throws CoreException {
		// Passing reload as true overwrites an existing file with the script's current value.
		return new ScriptFeatureFile(script, reload);
	}

	/**
	 * Get the feature script for the given script feature file.
	 *
	 * @param file
	 * @return {@link IScriptFeature}
	 */
	public IScriptFeature getScriptFeature(IFile file) {
		// Returns null when the file is null, its project has no server, the path does not fit the
		// layout, the object is unknown, or the named feature is not a script feature.
		IScriptFeature retval = null;
		if (file != null) {
			IProject project = file.getProject();
			IOScriptServer server = OScriptModelManager.getOScriptServer(project);
			if (server != null) {
				IFolder scriptFeatureFileRoot = server.getTempFolder();
				IPath rootPath = scriptFeatureFileRoot.getProjectRelativePath();
				IPath filePath = file.getProjectRelativePath();
				// The file must sit exactly three segments below the temp folder. For example,
				// with the temp folder at a/tmp (2 segments), a/tmp/OSPACE/42/name has 5 = 2 + 3
				// segments and passes, while a/tmp/OSPACE/name has 4 and is rejected.
				if (rootPath.isPrefixOf(filePath) && filePath.segmentCount() == rootPath.segmentCount() + 3) {
					// The object folder's name is the lower-cased ID string written by
					// ScriptFeatureFile, parsed back into an ObjectID.
					String objectIdString = file.getParent().getName();
					ObjectID objectId = new ObjectID(objectIdString);
					IOSpaceObject ospaceObject = server.getOSpaceObject(objectId);
					if (ospaceObject != null) {
						IFeature feature = ospaceObject.getFeature(file.getName());
						if (feature instanceof IScriptFeature) {
							retval = (IScriptFeature) feature;
						}
					}
				}
			}
		}
		return retval;
	}

	/**
	 * Remove all script feature files.
	 */
	private void clearTempFolder() throws CoreException {
		// Schedules one clearing job per server project; the jobs are not waited for.
		IProject[] serverProjects = OscriptWorkspace.getWorkSpace().getServerProjects();
		Arrays.stream(serverProjects)
			.map(p -> OScriptModelManager.getOScriptServer(p))
			.forEach(p -> clearTempFolder(p));
	}

	@Override
	public void oscriptElementChanged(OScriptElementChangeEvent event) {
		IOScriptElement element = event.getElement();
		int type = event.getType();
		// PROJECT_UNLOADED means the server changed / stopped
		if (type == OScriptElementChangeEvent.ELEMENT_CHANGED) {
			if (element instanceof IScriptFeature) {
				log.debug("ScriptFeature changed: %s", element.getName());
				IScriptFeature changedScriptFeature = (IScriptFeature) element;
				refreshTempFile(changedScriptFeature);
			} else if (element instanceof IOSpaceObject) {
				log.debug("OSpaceObject changed: %s", element.getName());
				IOSpaceObject changedOSpaceObject = (IOSpaceObject) element;
				refreshTempFolder(changedOSpaceObject);
			} else if (element instanceof IOSpace) {
				log.debug("OSpace changed: %s", element.getName());
				IOSpace changedOSpace = (IOSpace) element;
				// An OSpace change deletes its whole temp folder rather than refreshing individual
				// files.
				clearOSpaceTempFolder(changedOSpace);
			}
		} else if (element instanceof IOScriptServer
				&& type == OScriptElementChangeEvent.PROJECT_UNLOADED) {
			log.debug("OScriptServer '%s' changed / stopped.", element.getName());
			clearTempFolder((IOScriptServer) element);
		}
	}

	/**
	 * Refreshes a specific temp file.
	 * @param feature
	 */
	private void refreshTempFile(IScriptFeature feature) {
		try {
			// With create false, a change event never creates a file for a feature that was never
			// opened. Reload is triggered explicitly, and only after checking that the file
			// exists.
			ScriptFeatureFile f = new ScriptFeatureFile(feature, false, false);
			if (f.hasTempFile()) {
				// The DERIVED flag of a read-only ospace is not passed on reload.
				f.reload(IResource.NONE);
			}
		} catch (CoreException e) {
			// Errors are logged and not rethrown, so one failing feature does not stop
			// refreshTempFolder's loop or the listener.
			OclipsePlugin.logError(
					String.format("Failed to reload feature temp file (%s)", feature.getName()), e);
		}
	}

	/**
	 * Refreshes all temp files managed under the ospace object.
	 *
	 * @param ospaceObject
	 */
	private void refreshTempFolder(IOSpaceObject ospaceObject) {
		// Only direct children of the object that are script features are refreshed.
		List<? extends IOScriptElement> children = ospaceObject.getChildren();
		children.stream()
			.filter(child -> child instanceof IScriptFeature)
			.forEach(scriptFeature -> refreshTempFile((IScriptFeature) scriptFeature));
	}

	/**
	 * Clear temporary file(s) of an ospace.
	 *
	 * @param ospace
	 */
	private void clearOSpaceTempFolder(final IOSpace ospace) {
		ClearOSpaceTempFolderJob job = new ClearOSpaceTempFolderJob(ospace);
		// Using the server project as scheduling rule serializes this job with other jobs on that
		// project, including ClearTempFolderJob.
		job.setRule(ospace.getOScriptServer().getEclipseProject());
		job.schedule();
	}

	/**
	 * Clear the temporary file(s) of an (El)server.
	 *
	 * @param server
	 */
	private void clearTempFolder(final IOScriptServer server) {
		ClearTempFolderJob job = new ClearTempFolderJob(server);
		job.setRule(server.getEclipseProject());
		job.schedule();
	}

	// job to clear the OSpace temp folder
	private class ClearOSpaceTempFolderJob extends WorkspaceJob {
		private IOSpace _ospace;

		public ClearOSpaceTempFolderJob(IOSpace ospace) {
			super("Clear OSpace Temp Folder");
			_ospace = ospace;
		}

		@Override
		public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
			IFolder temp = _ospace.getOScriptServer().getTempFolder();
			// Uses the same upper-cased naming as ScriptFeatureFile, so it targets the folder that
			// class creates.
			IFolder ospaceFolder = temp.getFolder(_ospace.getName().toUpperCase());
			try {
				// backup all breakpoints before deleting the files
				ScriptFeatureBreakpointFinder finder = new ScriptFeatureBreakpointFinder();
				// The folder is missing when no feature of this OSpace has been written yet, so
				// the breakpoint scan is skipped.
				if (ospaceFolder.exists()) {
					ospaceFolder.accept(finder);
				}
				List<ScriptFeatureLineBreakpoint> scriptFeatureBreakpoints = finder.getBreakpoints();
				if (scriptFeatureBreakpoints.size() > 0) {
					backupBreakpoints(scriptFeatureBreakpoints);
				}
				// Failures are only logged, and the job reports OK in every case.
				ospaceFolder.delete(true, null);
			} catch (CoreException e) {
				log.error("Failed to delete temporary file(s).");
				log.error(e);
			}
			return Status.OK_STATUS;
		}
	}

	// job to clear the temp folder
	private class ClearTempFolderJob extends WorkspaceJob {
		private IOScriptServer _server;

		public ClearTempFolderJob(IOScriptServer server) {
			super("Clear Temp Folder");
			_server = server;
		}

		@Override
		public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
			try {
				IFolder temp = _server.getTempFolder();
				log.debug("Clear temp folder: '%s'", temp.getFullPath().toOSString());

				// scan all files and look for breakpoints
				ScriptFeatureBreakpointFinder finder = new ScriptFeatureBreakpointFinder();
				// The visit starts at the temp folder itself and descends through every subfolder.
				temp.accept(finder);

				// backup all breakpoints before deleting the files
				List<ScriptFeatureLineBreakpoint> scriptFeatureBreakpoints = finder.getBreakpoints();
				if (scriptFeatureBreakpoints.size() > 0) {
					backupBreakpoints(scriptFeatureBreakpoints);
				}

				// now clear the temp directory
				Arrays.stream(temp.members()).forEach(member -> {
					try {
						member.delete(true, null);
					} catch (CoreException e) {
						log.error("Failed to delete temporary file(s).");
						log.error(e);
					}
				});
			} catch (CoreException e) {
				log.error("Failed to delete temporary file(s).");
				log.error(e);
			}
			return Status.OK_STATUS;
		}
	}

	/**
	 * Collects the script feature line breakpoints of all visited files.
	 */
	private class ScriptFeatureBreakpointFinder implements IResourceVisitor {
		/**
		 * Accumulates breakpoints across every visited file, for a single traversal.
		 */
		private List<ScriptFeatureLineBreakpoint> scriptFeatureBreakpoints;

		public ScriptFeatureBreakpointFinder() {
			scriptFeatureBreakpoints = new ArrayList<ScriptFeatureLineBreakpoint>();
		}

		public List<ScriptFeatureLineBreakpoint> getBreakpoints() {
			return scriptFeatureBreakpoints;
		}

		@Override
		public boolean visit(IResource resource) throws CoreException {
			// Returning true for folders makes the traversal descend into them.
			if (resource instanceof IFolder) {
				return true;
			}
			if (resource instanceof IFile) {
				// True includes marker subtypes, and DEPTH_ZERO limits the search to this file.
				final IMarker[] markers = ((IFile) resource).findMarkers(
						AbstractOScriptLineBreakpoint.BREAKPOINT_MARKER,
						true,
						IResource.DEPTH_ZERO);
				// Markers with no registered breakpoint map to null, which the instanceof filter
				// drops.
				List<ScriptFeatureLineBreakpoint> breakpoints = Arrays.stream(markers)
					.map(marker -> DebugPlugin.getDefault()
							.getBreakpointManager()
							.getBreakpoint(marker))
					.filter(b -> b instanceof ScriptFeatureLineBreakpoint)
					.map(b -> (ScriptFeatureLineBreakpoint) b)
					.collect(Collectors.toList());
				scriptFeatureBreakpoints.addAll(breakpoints);
				// Files have no members, so there is nothing further to visit.
				return false;
			}
			return false;
		}
	}

	private void backupBreakpoints(List<ScriptFeatureLineBreakpoint> breakpoints)
			throws CoreException {
		// Only the first target with the OScript model identifier is used. Without such a target,
		// or when it is not an OScriptDebugTarget, the breakpoints are not backed up and deletion
		// still proceeds.
		IDebugTarget[] targets = DebugPlugin.getDefault().getLaunchManager().getDebugTargets();
		if (targets != null) {
			IDebugTarget target = Arrays.stream(targets)
				.filter(t -> t.getModelIdentifier().equals("com.weldero.oscriptDebugModel"))
				// returns either the one and only instance or null
				.findFirst()
				.orElse(null);
			if (target instanceof OScriptDebugTarget) {
				OScriptVMBreakpointManager oscriptVMBreakpointMgr = OScriptVMBreakpointManager
						.getInstance(
								(OScriptDebugTarget) target);
				oscriptVMBreakpointMgr.backupBreakpoints(breakpoints);
			}
		}
	}

	@Override
	public boolean preShutdown(IWorkbench workbench, boolean forced) {
		// Returning true lets shutdown continue while the clearing jobs are only scheduled. On
		// failure, shutdown is refused unless it is forced.
		try {
			clearTempFolder();
			return true;
		} catch (CoreException e) {
			OclipsePlugin.log(e.getStatus());
		}
		return forced;
	}

	@Override
	public void postShutdown(IWorkbench workbench) {
		// not interested in when everything is shut down
	}
}
