/*
 * Line breakpoint on script feature files, whose marker is created and given all its attributes
 * inside one workspace runnable.
 */
package com.weldero.oclipse.debug.ui.breakpoints;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.ui.Messages;

import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * Breakpoints on script feature objects.
 * 
 */
public class ScriptFeatureLineBreakpoint extends AbstractOScriptLineBreakpoint {
	
	public static final String MARKER_TYPE =
			new StringBuilder(String.valueOf(OclipsePlugin.getID()))
				.append(".scriptFeatureLineBreakpointMarker") //$NON-NLS-1$
					.toString();

	/**
	 * No-argument constructor so the debug platform can recreate the breakpoint for an existing
	 * persisted marker.
	 */
	public ScriptFeatureLineBreakpoint() {
	}

	/**
	 * The marker is attached with setMarker before its attributes are set. It is enabled,
	 * persisted, tagged with the model identifier, and carries the line and a message naming the
	 * file and line.
	 */
	ScriptFeatureLineBreakpoint(final IFile file, final int lineNumber) throws CoreException, DebugException {
		IWorkspaceRunnable runnable = monitor -> {
			String message = MessageFormat.format(Messages.OScriptBreakpoint_Message__0____1__, 
					file.getName(), lineNumber);
			IMarker marker = file.createMarker(MARKER_TYPE);
			setMarker(marker);
			marker.setAttribute(IBreakpoint.ENABLED, Boolean.TRUE);
			marker.setAttribute(IBreakpoint.ID, getModelIdentifier());
			marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
			marker.setAttribute(IBreakpoint.PERSISTED, Boolean.TRUE);
			marker.setAttribute(IMarker.MESSAGE, message);
		};
		// add lock with the file
		run(getMarkerRule(file), runnable);
	}

}
