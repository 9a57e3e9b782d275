/*
 * Creates a line breakpoint by attaching one marker to a workspace file that holds its enabled
 * state, model identifier, line, persistence flag and display message. The public no-argument
 * constructor serves re-creation of saved breakpoints, while the two-argument constructor does all
 * marker setup in one workspace operation.
 */
package com.weldero.oclipse.debug.ui.breakpoints;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.ui.Messages;

import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * {@link OScriptLineBreakpoint} for an OScript execution
 * context.
 */
public class OScriptLineBreakpoint extends AbstractOScriptLineBreakpoint {

	public static final String MARKER_TYPE 			= OclipsePlugin.getID() +".oscriptLineBreakpointMarker";
	
	/**
	 * Default constructor is required for the breakpoint manager to
	 * re-create persisted breakpoints. DO NOT REMOVE.
	 */
	public OScriptLineBreakpoint() {
		
	}

	OScriptLineBreakpoint(final IFile file, final int lineNumber) throws CoreException, DebugException {
		// Creation and every attribute write run as one operation under the file's marker
		// scheduling rule.
		run(getMarkerRule(file), (IProgressMonitor monitor) -> {
			String message = MessageFormat.format(Messages.OScriptBreakpoint_Message__0____1__, file.getName(), lineNumber);
			IMarker marker = file.createMarker(MARKER_TYPE);
			setMarker(marker);
			marker.setAttribute(IBreakpoint.ENABLED, Boolean.TRUE);
			marker.setAttribute(IBreakpoint.ID, getModelIdentifier());
			marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
			// Persisted markers survive restarts and are turned back into breakpoints through the
			// no-argument constructor.
			marker.setAttribute(IBreakpoint.PERSISTED, Boolean.TRUE);
			marker.setAttribute(IMarker.MESSAGE, message);
		});
	}


}
