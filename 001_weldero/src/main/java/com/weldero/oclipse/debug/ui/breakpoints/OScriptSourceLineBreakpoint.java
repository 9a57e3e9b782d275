package com.weldero.oclipse.debug.ui.breakpoints;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.ui.Messages;
import com.weldero.oclipse.filesystem.scriptfeature.ScriptFeatureFile;
import com.weldero.oclipse.filesystem.scriptfeature.ScriptFeatureFileManager;
import com.weldero.oclipse.model.oscript.IScriptFeature;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * {@link OScriptSourceLineBreakpoint} for an OScript execution
 * context. Source line breakpoints create a primary and a secondary marker.
 * The primary marker is a normal OScript marker and is created on the interface element (script or feature file)
 * in the workspace. The secondary marker's resource is the matching script feature file from the script feature file
 * folder, the resource the breakpoint is created on is stored as an attribute on the secondary marker.
 */
public class OScriptSourceLineBreakpoint extends AbstractOScriptLineBreakpoint {

	public static final String MARKER_TYPE 			= OclipsePlugin.getID() +".oscriptSourceLineBreakpointMarker";
	
	/**
	 * Default constructor is required for the breakpoint manager to
	 * re-create persisted breakpoints. DO NOT REMOVE.
	 */
	public OScriptSourceLineBreakpoint() {
		
	}
	
	/**
	 * Only the primary file's scheduling rule is taken, although the secondary marker is created
	 * on another file within the same operation.
	 */
	OScriptSourceLineBreakpoint(final IFile primaryFile, final int primaryLineNumber, final IFile secondaryFile, final int secondaryLineNumber) throws CoreException, DebugException {
		/*
		 * Primary Marker is the normal OScript marker.
		 * Secondary Marker is located in the script feature file folder in the workspace.
		 */
		run(getMarkerRule(primaryFile), monitor -> {
			try {
				// Two units of work, one for the primary marker and one for the secondary. The
				// finally block calls done() even if marker creation throws.
				SubMonitor progress = SubMonitor.convert(monitor, 2);
				progress.setTaskName("Creating OScript breakpoint.");

				// The primary marker is the normal oscript marker.
				String message = MessageFormat.format(Messages.OScriptBreakpoint_Message__0____1__, primaryFile.getName(), primaryLineNumber);
				IMarker marker = primaryFile.createMarker(MARKER_TYPE);
				marker.setAttribute(IMarker.LINE_NUMBER, primaryLineNumber);
				marker.setAttribute(IMarker.MESSAGE, message);
				marker.setAttribute(IBreakpoint.ENABLED, Boolean.TRUE);
				marker.setAttribute(IBreakpoint.ID, getModelIdentifier());
				marker.setAttribute(IBreakpoint.PERSISTED, Boolean.TRUE);
				setMarker(marker);
				progress.worked(1);
				
				// The secondary marker has its resource in the script feature file folder of the workspace,
				// and stores the real resource it points at as an attribute.
				IMarker secondaryMarker = createSecondaryMarker(marker, secondaryFile, secondaryLineNumber);
				if (secondaryMarker != null) {
					setSecondaryMarker(secondaryMarker);
					// These attributes let createSecondaryMarker(IMarker) rebuild the secondary
					// later: its location URI, its line, and its marker ID as a decimal string.
					marker.setAttribute(HAS_SECONDARY_MARKER, Boolean.TRUE);
					marker.setAttribute(SECONDARY_RESOURCE, secondaryFile.getLocationURI().toString());
					marker.setAttribute(SECONDARY_LINE_NUMBER, secondaryLineNumber);
					marker.setAttribute(SECONDARY_MARKER_ID, Long.valueOf(secondaryMarker.getId()).toString());
				} else {
					marker.setAttribute(HAS_SECONDARY_MARKER, Boolean.FALSE);
				}
				
			} finally {
				if (monitor != null) {
					monitor.done();
				}
			}
		});

	}

	/**
	 * Copies the primary's line and message. PRIMARY_RESOURCE is the primary's file, or null when
	 * the primary sits on a resource that is not a file.
	 */
	private IMarker createSecondaryMarker(IMarker primaryMarker, IFile secondaryFile, int secondaryLineNumber) throws CoreException {

		IMarker secondaryMarker = secondaryFile.createMarker(SECONDARY_MARKER_TYPE);
		int lineNumber = primaryMarker.getAttribute(IMarker.LINE_NUMBER, -1);
		String message = primaryMarker.getAttribute(IMarker.MESSAGE, "");
		IFile primaryResource = null;
		if (primaryMarker.getResource().getType() == IResource.FILE) {
			primaryResource = (IFile) primaryMarker.getResource();
		}

		secondaryMarker.setAttribute(IMarker.LINE_NUMBER, secondaryLineNumber);
		secondaryMarker.setAttribute(IMarker.MESSAGE, message);
		// Starts disabled whatever the primary's state is; setEnabled syncs it only when the
		// primary's state changes.
		secondaryMarker.setAttribute(IBreakpoint.ENABLED, Boolean.FALSE);
		secondaryMarker.setAttribute(IBreakpoint.ID, getModelIdentifier());
		secondaryMarker.setAttribute(IS_SECONDARY_MARKER, Boolean.TRUE);
		secondaryMarker.setAttribute(PRIMARY_RESOURCE, primaryResource);
		secondaryMarker.setAttribute(PRIMARY_LINE_NUMBER, lineNumber);
		secondaryMarker.setAttribute(PRIMARY_MARKER_TYPE, MARKER_TYPE);
		return secondaryMarker;
	}

	/**
	 * Rebuilds the secondary marker from attributes stored on the primary. Returns null when the
	 * stored location maps to no single workspace file, when no existing file can be found or
	 * regenerated, or when a URI or core error occurs, which is logged.
	 */
	public IMarker createSecondaryMarker(IMarker primaryMarker) {
		IMarker secondaryMarker = null;
		String secondaryResourceURI = primaryMarker.getAttribute(SECONDARY_RESOURCE, "");
		try {
			URI secondaryLocationURI = new URI(secondaryResourceURI);
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IFile[] files = root.findFilesForLocationURI(secondaryLocationURI);
			// Zero matches and several matches both give up rather than pick one.
			if (files.length != 1) {
				return secondaryMarker;
			}
			IFile secondaryResource = files[0];
			
			// When re-creating a script feature file we have to run logic again
			if (!secondaryResource.exists()) {
				ScriptFeatureFileManager fileManager = ScriptFeatureFileManager.getInstance();
				IScriptFeature scriptFeature = fileManager.getScriptFeature(secondaryResource);
				if (scriptFeature == null) {
					HLogger.getLogger().debug("No resource for secondary breakpoint marker.");
					return secondaryMarker;
				}
				ScriptFeatureFile scriptFeatureFile = fileManager.getScriptFeatureFile(scriptFeature);
				secondaryResource = scriptFeatureFile.getAdapter(IFile.class);
			}
			
			// Checked again after the regeneration attempt; a file that is still missing yields
			// null.
			if (!secondaryResource.exists()) {
				return secondaryMarker;
			}
			// -1 when the attribute was never stored.
			int secondaryLineNumber = primaryMarker.getAttribute(SECONDARY_LINE_NUMBER, -1);				
			secondaryMarker = createSecondaryMarker(primaryMarker, secondaryResource, secondaryLineNumber);
				
		} catch (URISyntaxException e) {
			OclipsePlugin.logError("Cannot create secondary breakpoint marker.", e);
		} catch (CoreException e) {
			OclipsePlugin.log(e.getStatus());
		}
		return secondaryMarker;
	}
	
	@Override
	public void setEnabled(final boolean enabled) throws CoreException {
		/*
		 * Secondary markers have its Enabled flag set to false. This has to be changed
		 * if the primary is enabled/disabled.
		 */
		if (enabled != isEnabled()) {
			// A call with the current state does nothing, so the secondary is touched only on a
			// real change.
			final IMarker secondary = getSecondaryMarker();
			if (secondary != null) {
				run(getMarkerRule(), (IProgressMonitor monitor) -> {
					secondary.setAttribute(IBreakpoint.ENABLED, enabled ? Boolean.TRUE : Boolean.FALSE);
				});
			}
			// The secondary is updated before the primary's own enabled state.
			super.setEnabled(enabled);
		}

	}



}
