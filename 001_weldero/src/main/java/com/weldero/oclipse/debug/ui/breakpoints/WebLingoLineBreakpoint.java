/*
 * Models a line breakpoint on a WebLingo file that can be mirrored by a disabled secondary marker
 * at the same line of a matching server file. The constructor creates the primary marker and, when
 * a server file is given, the secondary marker, all in one workspace operation, and links each
 * marker to the other through attributes. setMarker rebuilds the secondary marker from those
 * attributes when the breakpoint is bound to a persisted primary marker. setEnabled keeps the
 * secondary marker's enabled flag in step with the primary.
 */
package com.weldero.oclipse.debug.ui.breakpoints;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.ui.Messages;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;

public class WebLingoLineBreakpoint extends AbstractOScriptLineBreakpoint {

	/**
	 * Marker type of the primary marker; it is also written into each secondary marker as
	 * PRIMARY_MARKER_TYPE.
	 */
	public static final String MARKER_TYPE = OclipsePlugin.getID() + ".weblingoLineBreakpointMarker"; //$NON-NLS-1$

	/**
	 * Leaves the breakpoint without a marker, so its state must come afterwards from setMarker.
	 */
	public WebLingoLineBreakpoint() {
	}

	WebLingoLineBreakpoint(IFile weblingoFile, IFile serverFile, int lineNumber) throws CoreException, DebugException {
		this();
		// All marker creation runs as one workspace operation under the marker rule for the
		// WebLingo file.
		ISchedulingRule rule = getMarkerRule(weblingoFile);
		run(rule, new IWorkspaceRunnable() {

			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
				try {
					SubMonitor sub = SubMonitor.convert(monitor, 2);
					sub.setTaskName("Creating WebLingo breakpoint.");

					String description = MessageFormat.format(Messages.WebLingoBreakpoint_Message__0____1__,
							weblingoFile.getName(), lineNumber);

					IMarker marker = weblingoFile.createMarker(MARKER_TYPE);
					marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
					marker.setAttribute(IMarker.MESSAGE, description);
					marker.setAttribute(IBreakpoint.ENABLED, Boolean.TRUE);
					marker.setAttribute(IBreakpoint.ID, getModelIdentifier());
					marker.setAttribute(IBreakpoint.PERSISTED, Boolean.TRUE);

					// setMarker runs before HAS_SECONDARY_MARKER is written, so its attribute
					// lookup falls back to false and it does not build a second secondary marker
					// on top of the one created below.
					setMarker(marker);
					sub.worked(1);

					if (serverFile != null) {
						IMarker serverMarker = serverFile.createMarker(SECONDARY_MARKER_TYPE);
						serverMarker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
						serverMarker.setAttribute(IMarker.MESSAGE, description);
						// The server-side copy starts disabled whatever the primary's state;
						// setEnabled later mirrors changes onto it.
						serverMarker.setAttribute(IBreakpoint.ENABLED, Boolean.FALSE);
						serverMarker.setAttribute(IBreakpoint.ID, getModelIdentifier());
						serverMarker.setAttribute(IS_SECONDARY_MARKER, Boolean.TRUE);
						serverMarker.setAttribute(PRIMARY_RESOURCE, weblingoFile);
						serverMarker.setAttribute(PRIMARY_LINE_NUMBER, lineNumber);
						serverMarker.setAttribute(PRIMARY_MARKER_TYPE, MARKER_TYPE);

						setSecondaryMarker(serverMarker);

						marker.setAttribute(HAS_SECONDARY_MARKER, Boolean.TRUE);
						// Stored as a location URI string because setMarker parses it back with
						// new URI and looks it up through findFilesForLocationURI.
						marker.setAttribute(SECONDARY_RESOURCE, serverFile.getLocationURI().toString());
						marker.setAttribute(SECONDARY_LINE_NUMBER, lineNumber);
						// The secondary marker id is stored as a decimal string, e.g. id 42
						// becomes "42".
						marker.setAttribute(SECONDARY_MARKER_ID, Long.valueOf(serverMarker.getId()).toString());
					} else {
						marker.setAttribute(HAS_SECONDARY_MARKER, Boolean.FALSE);
					}
				} finally {
					if (monitor != null) {
						monitor.done();
					}
				}
			}
		}

		);
	}

	@Override
	public void setEnabled(final boolean enabled) throws CoreException {
		// Only a real change does work: enabling an already enabled breakpoint touches neither
		// marker.
		if (enabled != isEnabled()) {
			final IMarker secondaryMarker = getSecondaryMarker();
			if (secondaryMarker != null) {
				IWorkspaceRunnable wr = new IWorkspaceRunnable() {

					@Override
					public void run(IProgressMonitor monitor) throws CoreException {
						secondaryMarker.setAttribute(IBreakpoint.ENABLED, enabled ? Boolean.TRUE : Boolean.FALSE);
					}
				};
				run(getMarkerRule(), wr);
			}

			super.setEnabled(enabled);
		}
	}

	@Override
	public void setMarker(IMarker marker) throws CoreException {
		super.setMarker(marker);

		// The secondary marker is created anew from the stored attributes rather than looked up by
		// its stored id.
		if (marker.getAttribute(HAS_SECONDARY_MARKER, false)) {
			try {
				String secondaryResourceName = marker.getAttribute(SECONDARY_RESOURCE, "");
				URI secondaryResourceLocation = new URI(secondaryResourceName);
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				IFile[] files = root.findFilesForLocationURI(secondaryResourceLocation);
				// Nothing is restored when the location maps to no workspace file or to several,
				// or when the single match no longer exists.
				if (files.length == 1) {
					IFile secondaryResource = files[0];
					if (secondaryResource.exists()) {
						IMarker secondaryMarker = secondaryResource.createMarker(SECONDARY_MARKER_TYPE);
						int lineNumber = marker.getAttribute(IMarker.LINE_NUMBER, -1);
						if (lineNumber != -1) {
							secondaryMarker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
							String message = marker.getAttribute(IMarker.MESSAGE, "");
							secondaryMarker.setAttribute(IMarker.MESSAGE, message);
							secondaryMarker.setAttribute(IBreakpoint.ENABLED, Boolean.FALSE);
							secondaryMarker.setAttribute(IBreakpoint.ID, getModelIdentifier());

							secondaryMarker.setAttribute(IS_SECONDARY_MARKER, Boolean.TRUE);

							IResource weblingoFile = marker.getResource();
							secondaryMarker.setAttribute(PRIMARY_RESOURCE, weblingoFile);
							secondaryMarker.setAttribute(PRIMARY_LINE_NUMBER, lineNumber);
							secondaryMarker.setAttribute(PRIMARY_MARKER_TYPE, MARKER_TYPE);

							setSecondaryMarker(secondaryMarker);
						}
					}
				}
			} catch (URISyntaxException e) {
				// Only a malformed SECONDARY_RESOURCE string lands here; the breakpoint keeps its
				// primary marker and simply has no secondary one.
				OclipsePlugin.logError("Failed to restore a secondary breakpoint marker.", e); //$NON-NLS-1$
			}
		}
	}

}
