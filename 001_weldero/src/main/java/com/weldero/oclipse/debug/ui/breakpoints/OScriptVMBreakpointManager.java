package com.weldero.oclipse.debug.ui.breakpoints;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.IHLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.builder.weblingo.WeblingoAndSupportBuilder;
import com.weldero.oclipse.debug.DebugVMWrapper;
import com.weldero.oclipse.debug.IOScriptProcess;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oclipse.filesystem.ScriptFileManager;
import com.weldero.oclipse.filesystem.scriptfeature.ScriptFeatureFile;
import com.weldero.oclipse.filesystem.scriptfeature.ScriptFeatureFileManager;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptElementListener;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.startup.ISourceFolderScannerListener;
import com.weldero.oclipse.ui.editor.ast.LocationFeatureFinder;
import com.weldero.oclipse.ui.editor.ast.OScriptAST;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.compiler.WeblingoCompiler;
import com.weldero.oscript.parser.AST.Feature;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.Script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;

/**
 * The breakpoint manager for all breakpoints related to OScript, Weblingo, and Script Features; i.e. it
 * allows setting/unsetting breakpoints in connected VMs.
 * <p>
 * The breakpoints must be set and unset with great care, because each breakpoint location is identified by a
 * VM pointer that can be obtained only by querying the VM. A strong dependency between a breakpoint and the
 * associated pointer cannot be maintained due to the nature of the VM; any action performed on the VM could
 * invalidate previously obtained pointers.
 */
public class OScriptVMBreakpointManager implements VMRegistry.VMRegistrationListener, IOScriptElementListener, ISourceFolderScannerListener
{
	/**
	 * Holds the file and line of a script feature breakpoint so that
	 * restoreScriptFeatureBreakpoints can create a new breakpoint there after a VM restart.
	 */
	private class StoredBreakpointLocation
	{
		private final IFile _file;
		private final int _line;

		public StoredBreakpointLocation(IFile file, int line)
		{
			_file = file;
			_line = line;
		}

		/**
		 * @return the file
		 */
		public IFile getFile()
		{
			return _file;
		}

		/**
		 * @return the line
		 */
		public int getLine()
		{
			return _line;
		}
	}

	private static final IHLogger log = HLogger.getLogger();

	/**
	 * This map must persist anything necessary to identify the VM
	 * location of a VM-defined and unique breakpoint. The key must
	 * be what is uniquely identifying the breakpoint in the workspace.
	 */
	private Map<IBreakpoint, IVMBreakpointLocation> breakpointMap = new HashMap<>();

	private Map<IBreakpoint, StoredBreakpointLocation> storedScriptFeatureBreakpoints = new HashMap<>();

	private List<BreakpointMetaData> storedBreakpointMetaData;

	private DebugVMWrapper vm;

	private static OScriptVMBreakpointManager _instance;

	/**
	 * Creates a breakpoint manager for the given debug target.
	 *
	 * @param target a debug target that supports breakpoints
	 */
	private OScriptVMBreakpointManager(OScriptDebugTarget target)
	{
		vm = target.getProcess().getVM();
		VMRegistry.getInstance().addVMRegistrationListener(this, null);
		OScriptModelManager.getOScriptModel().addOScriptElementListener(this);
	}

	/**
	 * Returns the OScriptVMBreakpointManager for the given debug target.
	 *
	 * @param target a debug target that supports breakpoints
	 */
	public static OScriptVMBreakpointManager getInstance(OScriptDebugTarget target)
	{
		// Only the first call creates the instance, so the target passed to later calls is
		// ignored. The VM handle stays the first target's until vmStarted replaces it.
		if (_instance == null)
		{
			_instance = new OScriptVMBreakpointManager(target);
		}
		return _instance;
	}

	/**
	 * Returns the stored breakpoint meta data of the active instance, or an empty list if there is none.
	 */
	public static List<BreakpointMetaData> getBreakpointMetaData() throws CoreException
	{
		if (_instance != null)
		{
			// This is the list built by the last backupBreakpoints call. It is null until that
			// method has run, and it is emptied once script feature breakpoints are restored.
			return _instance.storedBreakpointMetaData;
		}
		else
		{
			log.debug("No VM Breakpoint Manager instance is active - cannot store breakpoint meta data.");
			return new ArrayList<>();
		}
	}

	/**
	 * Sets the given breakpoint in the VM individually.
	 *
	 * @param breakpoint an OScript breakpoint
	 */
	public void setBreakpoint(IBreakpoint breakpoint) throws CoreException
	{
		if (log.willTrace())
		{
			log.trace("Set breakpoint");
		}

		IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
		// Nothing is sent to the VM, and the map is left unchanged, unless both the global
		// breakpoint switch and this breakpoint are enabled.
		if (breakpointManager.isEnabled() && breakpoint.isEnabled())
		{
			IVMBreakpointLocation location = getLocation(breakpoint);
			int status = -1;
			if (location instanceof VMSourceBreakpointLocation)
			{
				status = vm.toggleBreakpoint(((VMSourceBreakpointLocation) location).getOSpaceName(),
						((VMSourceBreakpointLocation) location).getObjectId(),
						((VMSourceBreakpointLocation) location).getFeatureName(),
						((VMSourceBreakpointLocation) location).getLineNo(),
						true);
			}
			else if (location instanceof VMScriptBreakpointLocation)
			{
				status = vm.toggleBreakpoint(((VMScriptBreakpointLocation) location).getScriptPtr(),
						((VMScriptBreakpointLocation) location).getLineNo(),
						true);
			}
			else if (location instanceof UnknownBreakpointLocation)
			{
				// do nothing... we don't know the breakpoint
				status = 0;
			}
			else
			{
				throw new CoreException(new Status(Status.ERROR, OclipsePlugin.getID(),
						"Unknown / Unsupported breakpoint location type."));
			}

			// Only a zero status from the VM records the breakpoint. A failed toggle leaves it out
			// of the map, so it is not set again on restart or scan.
			if (status == 0)
			{
				breakpointMap.put(breakpoint, location);
			}
		}
	}

	/**
	 * Clears the given breakpoint in the VM individually.
	 *
	 * @param breakpoint an OScript breakpoint
	 */
	public void clearBreakpoint(IBreakpoint breakpoint) throws CoreException
	{
		if (log.willTrace())
		{
			log.trace("Clear breakpoint");
		}

		// The location stored when the breakpoint was set is reused here, not computed again.
		// Breakpoints that are not in the map are ignored.
		IVMBreakpointLocation location = breakpointMap.get(breakpoint);
		if (location != null)
		{
			int status = -1;
			if (location instanceof VMSourceBreakpointLocation)
			{
				status = vm.toggleBreakpoint(((VMSourceBreakpointLocation) location).getOSpaceName(),
						((VMSourceBreakpointLocation) location).getObjectId(),
						((VMSourceBreakpointLocation) location).getFeatureName(),
						((VMSourceBreakpointLocation) location).getLineNo(),
						false);
			}
			else if (location instanceof VMScriptBreakpointLocation)
			{
				status = vm.toggleBreakpoint(((VMScriptBreakpointLocation) location).getScriptPtr(),
						((VMScriptBreakpointLocation) location).getLineNo(),
						false);
			}
			else if (location instanceof UnknownBreakpointLocation)
			{
				// do nothing... we don't know the breakpoint
				status = 0;
			}
			else
			{
				throw new CoreException(new Status(Status.ERROR, OclipsePlugin.getID(),
						"Unknown / Unsupported breakpoint location type."));
			}

			// On a non-zero status the entry stays in the map, so a later clear can try again.
			if (status == 0)
			{
				breakpointMap.remove(breakpoint);
			}
		}
	}

	/**
	 * It is important that multiple breakpoints can be set in bulk by VM interaction. This is the mechanism to
	 * set an existing set of breakpoints or to restore breakpoints.
	 *
	 * @param breakpoints a list of breakpoints; note that the current breakpoint map must be all cleared or all
	 * locations set in the breakpoint map of an instance of {@link OScriptVMBreakpointManager}
	 */
	public void setBreakpoints(List<IBreakpoint> breakpoints) throws CoreException
	{
		if (log.willTrace())
		{
			log.trace("Set breakpoints");
		}

		List<IStatus> results = new ArrayList<>();

		// Every breakpoint is tried even if an earlier one fails. All failures are thrown together
		// after the loop, and an empty list does nothing.
		breakpoints.forEach(breakpoint -> {
			try
			{
				setBreakpoint(breakpoint);
			}
			catch (CoreException e)
			{
				results.add(e.getStatus());
			}
		});

		if (results.size() > 0)
		{
			MultiStatus status = new MultiStatus(OclipsePlugin.getID(), IStatus.ERROR,
					results.toArray(new IStatus[results.size()]),
					"Failed to set one or more breakpoints.", null);
			throw new CoreException(status);
		}
	}

	/**
	 * Clears all given breakpoints in the map in bulk.
	 *
	 * @param breakpoints a list of breakpoints; note that the current breakpoint map must currently be set in the breakpoint map of an instance of {@link OScriptVMBreakpointManager}
	 */
	public void clearBreakpoints(List<IBreakpoint> breakpoints) throws CoreException
	{
		if (log.willTrace())
		{
			log.trace("Clear breakpoints");
		}

		List<IStatus> results = new ArrayList<>();

		breakpoints.forEach(breakpoint -> {
			try
			{
				clearBreakpoint(breakpoint);
			}
			catch (CoreException e)
			{
				results.add(e.getStatus());
			}
		});

		if (results.size() > 0)
		{
			MultiStatus status = new MultiStatus(OclipsePlugin.getID(), IStatus.ERROR,
					results.toArray(new IStatus[results.size()]),
					"Failed to clear one or more breakpoints.", null);
			throw new CoreException(status);
		}
	}

	/**
	 * Records the file and line of each script feature breakpoint, so they can be created again
	 * when the model reports a VM restart (event type PROJECT_LOADED).
	 */
	public void backupBreakpoints(List<ScriptFeatureLineBreakpoint> breakpoints) throws CoreException
	{
		List<IStatus> results = new ArrayList<>();

		breakpoints.forEach(breakpoint -> {
			try
			{
				storedScriptFeatureBreakpoints.put(breakpoint,
						new StoredBreakpointLocation((IFile) breakpoint.getMarker().getResource(),
								breakpoint.getLineNumber()));
			}
			catch (CoreException e)
			{
				results.add(e.getStatus());
			}
		});

		// If any line number cannot be read, the locations already stored stay in the map, but the
		// meta data below is not rebuilt and keeps its previous value.
		if (results.size() > 0)
		{
			MultiStatus status = new MultiStatus(OclipsePlugin.getID(), IStatus.ERROR,
					results.toArray(new IStatus[results.size()]),
					"Could not store all script feature breakpoint locations for VM restart.", null);
			throw new CoreException(status);
		}

		storedBreakpointMetaData = breakpoints.stream()
				.filter(b -> b instanceof ScriptFeatureLineBreakpoint)
				.map(b -> new BreakpointMetaData(b))
				.collect(Collectors.toList()); // backup is not required, since UI will not manipulate these
	}

	/**
	 * Computes the backend location for the given breakpoint.
	 *
	 * @param breakpoint an OScript breakpoint object
	 * @return the {@link IVMBreakpointLocation} representing the location of the breakpoint
	 */
	private IVMBreakpointLocation getLocation(IBreakpoint breakpoint) throws CoreException
	{
		if (breakpoint instanceof OScriptSourceLineBreakpoint)
		{
			return getOScriptSourceLineBreakpointLocation((OScriptSourceLineBreakpoint) breakpoint);
		}
		else if (breakpoint instanceof OScriptLineBreakpoint)
		{
			return getOScriptLineBreakpointLocation((OScriptLineBreakpoint) breakpoint);
		}
		else if (breakpoint instanceof ScriptFeatureLineBreakpoint)
		{
			return getScriptFeatureLineBreakpointLocation((ScriptFeatureLineBreakpoint) breakpoint);
		}
		else if (breakpoint instanceof WebLingoLineBreakpoint)
		{
			return getWebLingoLineBreakpointLocation((WebLingoLineBreakpoint) breakpoint);
		}
		else
		{
			// all supported types must be handled above
			throw new CoreException(new Status(Status.ERROR, OclipsePlugin.getID(),
					"Unsupported Breakpoint type."));
		}
	}

	private IVMBreakpointLocation getOScriptSourceLineBreakpointLocation(OScriptSourceLineBreakpoint breakpoint)
			throws CoreException
	{
		IResource file = breakpoint.getMarker().getResource();
		if (file instanceof IFile)
		{
			int breakpointLine = breakpoint.getLineNumber();
			// Parses the file contents as they are now. The feature lookup uses the editor line,
			// not a stored offset.
			OScriptAST ast = OScriptAST.create(
					((IFile) file).getContents(false),
					OScriptAST.ParseMethod.FILE);
			LocationFeatureFinder featureFinder = new LocationFeatureFinder(breakpointLine);
			ast.accept(featureFinder);
			Feature feature = featureFinder.getFeature();
			int featureLine = featureFinder.getCorrectedFeatureLine((IFile) file);
			IOScriptModel model = OScriptModelManager.getOScriptModel();
			IOScriptElement element = model.getRelatedElement(file);
			// A missing feature line is checked before the model element, so in that case an
			// unknown location is returned whatever the element is.
			if (featureLine == -1)
			{
				log.debug("Cannot find feature line number in OLL for breakpoint.");
				OclipsePlugin.logWarning(
						String.format("No VM location found for breakpoint in '%s [line: %d]'; " +
								"rebuilding the project may solve this.", file.getName(), breakpointLine));
				return new UnknownBreakpointLocation();
			}
			else if (element instanceof IOSpaceObject
					&& (feature instanceof Function || feature instanceof Script))
			{
				IOSpaceObject obj = (IOSpaceObject) element;
				IFeature ospaceFeature = obj.getFeature(feature.getName().getName());
				// sometimes, the feature we referenced disappears - in that case, we should notify the user
				if (ospaceFeature != null)
				{
					return new VMSourceBreakpointLocation(obj, ospaceFeature, featureLine);
				}
				else
				{
					log.debug("Feature '%s' could not be found.", feature.getName().getName());
					OclipsePlugin.logWarning(String.format("No VM location found for breakpoint in " +
							"'%s [line: %d]'; rebuilding the project may solve this.", file.getName(),
							breakpointLine));
					return new UnknownBreakpointLocation();
				}
			}
			else if (element == null)
			{
				log.debug("File resource '%s' has no related OScript element in the model.", file.getName());
				OclipsePlugin.logWarning(String.format("No VM location found for breakpoint in " +
						"'%s [line: %d]'; rebuilding the project may solve this.", file.getName(),
						breakpointLine));
				return new UnknownBreakpointLocation();
			}
		}
		throw new CoreException(new Status(Status.ERROR, OclipsePlugin.getID(),
				"Cannot compute VM location of breakpoint."));
	}

	private IVMBreakpointLocation getOScriptLineBreakpointLocation(OScriptLineBreakpoint breakpoint)
			throws CoreException
	{
		IResource file = breakpoint.getMarker().getResource();
		if (file instanceof IFile)
		{
			long scriptPtr = ScriptFileManager.getInstance().getScriptForFile((IFile) file);
			// A positive pointer is used as is and zero gives an unknown location. A negative
			// value, or a resource that is not a file, throws.
			if (scriptPtr > 0)
			{
				return new VMScriptBreakpointLocation(scriptPtr, breakpoint.getLineNumber());
			}
			else if (scriptPtr == 0)
			{
				// save the unknown breakpoint
				return new UnknownBreakpointLocation();
			}
		}
		throw new CoreException(new Status(Status.ERROR, OclipsePlugin.getID(),
				"Cannot compute VM location for breakpoint."));
	}

	private IVMBreakpointLocation getScriptFeatureLineBreakpointLocation(ScriptFeatureLineBreakpoint breakpoint)
			throws CoreException
	{
		IResource scriptFeatureFile = breakpoint.getMarker().getResource();
		if (scriptFeatureFile instanceof IFile)
		{
			IScriptFeature feature = ScriptFeatureFileManager.getInstance()
					.getScriptFeature((IFile) scriptFeatureFile);
			if (feature != null)
			{
				return new VMSourceBreakpointLocation(
						feature.getOwningObject(),
						feature,
						breakpoint.getLineNumber());
			}
			else
			{
				log.debug("No feature found for Script Feature file '%s'", scriptFeatureFile.getName());
				OclipsePlugin.logWarning(String.format("No VM location found for breakpoint in '%s [line: %d]'; " +
						"rebuilding the project may solve this.", scriptFeatureFile.getName(),
						breakpoint.getLineNumber()));
				return new UnknownBreakpointLocation();
			}
		}
		throw new CoreException(new Status(Status.ERROR, OclipsePlugin.getID(),
				"Cannot compute VM location for breakpoint."));
	}

	private IVMBreakpointLocation getWebLingoLineBreakpointLocation(WebLingoLineBreakpoint breakpoint)
			throws CoreException
	{
		IResource weblingoFile = breakpoint.getMarker().getResource();
		if (weblingoFile instanceof IFile)
		{
			IFile destination;
			// Projects with this nature set the breakpoint on the file itself. Other projects use
			// the destination file produced by the WebLingo builder.
			if (weblingoFile.getProject().hasNature("com.weldero.cside.livelinkNature"))
			{
				destination = (IFile) weblingoFile;
			}
			else
			{
				destination = WeblingoAndSupportBuilder.getDestinationFile((IFile) weblingoFile);
				if (destination == null)
				{
					// error: WebLingo destination unknown, cannot set breakpoint
					throw new CoreException(new Status(Status.ERROR, OclipsePlugin.getID(),
						"WebLingo destination file unknown. Cannot set breakpoint."));
				}
			}

			// The file is compiled each time a breakpoint is set, so the script pointer comes from
			// this compile and not from an earlier one.
			WeblingoCompiler compiler = new WeblingoCompiler(vm.getRemoteVM());
			long scriptPtr = compiler.compile(destination);
			if (vm.type(scriptPtr) == vm.constant_KOSVALUE_TYPE_SCRIPT())
			{
				// The VM line is one more than the marker line; for example, marker line 10 is
				// sent as line 11.
				return new VMScriptBreakpointLocation(scriptPtr, breakpoint.getLineNumber() + 1);
			}
			throw new CoreException(new Status(Status.ERROR, OclipsePlugin.getID(),
					"WebLingo file does not compile. Cannot set breakpoint."));
		}
		// A resource that is not a file gives null. setBreakpoint then throws the unsupported
		// location type error, because null matches none of its instanceof checks.
		return null;
	}

	@Override
	public void vmRegistered(IOScriptVM vmWrapper, IProject project)
	{
		// do nothing
	}

	@Override
	public void vmRemoved(IProject project)
	{
		// do nothing
	}

	@Override
	public void vmStarted(IOScriptVM vm, IProject project)
	{
		// refresh the process / VM handle; it may have changed
		IDebugTarget[] targets = DebugPlugin.getDefault().getLaunchManager().getDebugTargets();
		IDebugTarget oscriptDebugTarget = Arrays.stream(targets)
				.filter(t -> t.getModelIdentifier().equals("com.weldero.oscriptDebugModel"))
				.findFirst().orElse(null);
		if (oscriptDebugTarget instanceof OScriptDebugTarget)
		{
			IProcess process = oscriptDebugTarget.getProcess();
			if (process instanceof IOScriptProcess)
			{
				// make sure we use the correct instance of the application wrapper
				this.vm = new DebugVMWrapper(vm,
						(IOScriptProcess) process);
			}
		}
		else
		{
			// a run-mode launch has no debug target, but its VM replaces the one of an earlier launch
			this.vm = new DebugVMWrapper(vm, null);
		}
	}

	@Override
	/**
	 * We need to watch model changes. Other plugins / components may cause a VM to restart, invalidating all
	 * the breakpoints that have been set previously. They must be restored on VM restart.
	 */
	public void oscriptElementChanged(OScriptElementChangeEvent event)
	{
		// PROJECT_LOADED is the event type handled as a VM restart here. Every other type is ignored.
		if (event.getType() == OScriptElementChangeEvent.PROJECT_LOADED)
		{
			try
			{
				// Script feature breakpoints are added back to the platform first, then every
				// breakpoint in the map is set in the new VM.
				restoreScriptFeatureBreakpoints();
				// Iterates over a copy of the keys, because setBreakpoint writes to breakpointMap.
				setBreakpoints(new ArrayList<>(breakpointMap.keySet()));
			}
			catch (CoreException e)
			{
				OclipsePlugin.logError("Failed to set breakpoints after VM restart.", e);
			}
		}
	}

	private void initBreakpointMap()
	{
		IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
		IBreakpoint[] breakpoints = breakpointManager.getBreakpoints("com.weldero.oscriptDebugModel");
		// those removed while no debug target listened are not restored
		breakpointMap.keySet().retainAll(Arrays.asList(breakpoints));
		Arrays.stream(breakpoints)
			.filter(b -> { try { return b.isEnabled(); } catch (CoreException e) { return false; } })
			.filter(b -> b instanceof OScriptSourceLineBreakpoint || b instanceof WebLingoLineBreakpoint)
			.forEach(b -> {
				try
				{
					// Unknown locations are stored as well. A breakpoint whose location fails is
					// logged and left out of the map.
					breakpointMap.put(b, getLocation(b));
				}
				catch (CoreException e)
				{
					OclipsePlugin.logError("Cannot restore breakpoint.", e);
				}
			});
	}

	/**
	 * This method is required as seconday markers do not seem to restore when breakpoints are recreated after
	 * a restart.
	 */
	private void restoreSecondaryMarkers(List<IBreakpoint> breakpoints)
	{
		breakpoints.stream()
			.filter(b -> b instanceof OScriptSourceLineBreakpoint)
			.forEach(b -> {
				// Each OScript source breakpoint gets a newly created secondary marker that
				// replaces the one it held.
				IMarker secondary = ((OScriptSourceLineBreakpoint) b).createSecondaryMarker(b.getMarker());
				((OScriptSourceLineBreakpoint) b).setSecondaryMarker(secondary);
			});
	}

	private void restoreScriptFeatureBreakpoints()
	{
		if (storedScriptFeatureBreakpoints.size() > 0)
		{
			List<IStatus> results = new ArrayList<>();
			IBreakpointManager bpm = DebugPlugin.getDefault().getBreakpointManager();
			storedScriptFeatureBreakpoints.forEach((breakpoint, location) -> {
				try
				{
					if (breakpoint instanceof ScriptFeatureLineBreakpoint)
					{
						IFile file = location.getFile();
						// If the stored file is gone, the file is looked up again from its script
						// feature before the breakpoint is recreated at the same line.
						if (!file.exists())
						{
							IScriptFeature feature = ScriptFeatureFileManager.getInstance().getScriptFeature(file);
							if (feature == null)
							{
								return;
							}
							ScriptFeatureFile featureFile = ScriptFeatureFileManager.getInstance()
									.getScriptFeatureFile(feature, true);
							file = featureFile.getAdapter(IFile.class);
						}
						ScriptFeatureLineBreakpoint restoredBreakpoint =
								OclipseBreakpointFactory.createScriptFeatureLineBreakpoint(
										file, location.getLine());
						bpm.addBreakpoint(restoredBreakpoint);
					}
				}
				catch (CoreException e)
				{
					results.add(e.getStatus());
				}
			});
			// The stored locations and meta data are cleared even when some restores failed, so
			// each backup is restored at most once. Failures are only logged.
			storedScriptFeatureBreakpoints.clear();
			if (storedBreakpointMetaData != null)
			{
				storedBreakpointMetaData.clear();
			}
			if (results.size() > 0)
			{
				MultiStatus status = new MultiStatus(OclipsePlugin.getID(), IStatus.ERROR,
						results.toArray(new IStatus[results.size()]),
						"Failed to set one or more breakpoints.", null);
				OclipsePlugin.log(status);
			}
		}

	}

	@Override
	public void scanComplete()
	{
		// when kOside has started up, restore all breakpoints
		try
		{
			// The map must be filled before the markers are restored and the breakpoints set,
			// because both steps read its keys.
			initBreakpointMap();
			restoreSecondaryMarkers(new ArrayList<>(breakpointMap.keySet()));
			// breakpoints might have changed in the UI and are stored in the map after backup, just set them
			IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
			// When the global breakpoint switch is off, the map is still filled and the markers
			// restored, but nothing is sent to the VM.
			if (breakpointManager.isEnabled())
			{
				setBreakpoints(new ArrayList<>(breakpointMap.keySet()));
			}
		}
		catch (CoreException e)
		{
			OclipsePlugin.logError("Cannot restore all breakpoints.", e);
		}
	}
}
