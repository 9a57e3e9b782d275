/*
 * Toggles line breakpoints for text selections in AbstractOclipseTextEditor instances. It turns
 * the selection into a line, lets the editor correct it, and looks for an existing breakpoint
 * marker there. A marker on the requested line has its breakpoint removed. A marker found only on
 * a corrected line is kept. Otherwise OclipseBreakpointFactory creates a breakpoint and registers
 * it with the breakpoint manager. Marker lookup follows secondary markers back to their primary
 * marker, so toggling at a secondary location acts on the breakpoint that owns it. Method
 * breakpoints and watchpoints are refused.
 */
package com.weldero.oclipse.debug.ui.breakpoints;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.IHLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.ui.Messages;
import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;
import com.weldero.oclipse.ui.editor.OScriptSourceEditor;
import com.weldero.oclipse.ui.editor.ScriptFeatureEditor;
import com.weldero.oclipse.ui.editor.WebLingoEditor;

import java.text.MessageFormat;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

public class OclipseEditorToggleBreakpointsTarget implements IToggleBreakpointsTarget {
	
	private static final IHLogger log = HLogger.getLogger();

	/**
	 * Any other part or selection type is ignored without error.
	 */
	@Override
	public void toggleLineBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
		if (part instanceof AbstractOclipseTextEditor && selection instanceof ITextSelection) {
			final AbstractOclipseTextEditor editor = (AbstractOclipseTextEditor) part;
			// Marker positions are refreshed first so that the validation and the marker search
			// below see current lines.
			if(editor instanceof IBreakpointLineValidator) {
				((IBreakpointLineValidator) editor).updateMarkerPositions();
			}
			int lineNumber = ((ITextSelection) selection).getStartLine() + 1;
			// The validator may move the line or return -1; editors without a validator keep the
			// requested line.
			final int newLineNumber = (editor instanceof IBreakpointLineValidator) ?
					((IBreakpointLineValidator) editor).validateBreakpointLineNumber(lineNumber) :
						lineNumber;
			if(newLineNumber != -1) {
				final IBreakpointManager breakpointManager = DebugPlugin
						.getDefault().getBreakpointManager();
				final IMarker breakpointMarker = findBreakpointMarker(editor, newLineNumber);
				if (breakpointMarker != null) {
					if (newLineNumber != lineNumber) {
						log.warn(MessageFormat.format(Messages.Breakpoint_MarkerExistsSkipCreate__0__1__2__,
										editor.getTitle(), lineNumber, newLineNumber));
					} else {
						log.debug(MessageFormat
								.format(Messages.Breakpoint_RemoveFromLine__0__1__2__,
										editor.getTitle(),
										lineNumber, newLineNumber));
						final IBreakpoint breakpoint = breakpointManager.getBreakpoint(breakpointMarker);
						// Only this plugin's own line breakpoint kinds are removed; any other
						// breakpoint on the marker is left in place.
						if (breakpoint instanceof AbstractOScriptLineBreakpoint) {
							breakpointManager.removeBreakpoint(breakpoint, true);
						}
					}
				} else {
					// create breakpoint at the given/new line
					if(newLineNumber != lineNumber) {
						log.debug(MessageFormat
								.format(Messages.Breakpoint_CannotCreateMoveToNewLine__0__1__2__,
										editor.getTitle(), lineNumber, newLineNumber));
					}
					log.debug(MessageFormat
							.format(Messages.Breakpoint_CreateBreakpoint__0__1__2__,
									editor.getTitle(), lineNumber, newLineNumber));
					final IBreakpoint breakpoint = OclipseBreakpointFactory.create(part, newLineNumber);
					// null when the editor's input has no workspace file
					if (breakpoint != null) {
						breakpointManager.addBreakpoint(breakpoint);
					}
				}
			} else {
				// -1 from the validator means no breakpoint can be placed near the line, so only
				// an error is logged.
				log.error(MessageFormat.format(Messages.Breakpoint_CannotCreate__0__1__, 
						editor.getTitle(), lineNumber));
			}
		}
	}

	@Override
	public boolean canToggleLineBreakpoints(IWorkbenchPart part, ISelection selection) {
		if (part instanceof AbstractOclipseTextEditor && selection instanceof ITextSelection) {
			return true;
		}
		return false;
	}

	@Override
	public void toggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(),
            "Method breakpoints are not supported.")); //$NON-NLS-1$
	}

	@Override
	public boolean canToggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) {
		return false;
	}

	@Override
	public void toggleWatchpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(),
            "Watchpoints are not supported.")); //$NON-NLS-1$
	}

	@Override
	public boolean canToggleWatchpoints(IWorkbenchPart part, ISelection selection) {
		return false;
	}
	
	/**
	 * Resolves the file and marker type by the same dispatch the factory uses. A null file yields
	 * a null marker, which leads the caller to the creation path. An editor of unknown type throws
	 * instead.
	 */
	private IMarker findBreakpointMarker(AbstractOclipseTextEditor editor, int line) throws CoreException {
		IFile file = Platform.getAdapterManager().getAdapter(editor, IFile.class);
		if(file == null && editor instanceof ScriptFeatureEditor) {
			file = editor.getEditorInput().getAdapter(IFile.class);
		}
		String markerType = null;
		if(editor instanceof OScriptSourceEditor) {
			markerType = OScriptSourceLineBreakpoint.MARKER_TYPE;
		} else if(editor instanceof ScriptFeatureEditor) {
			final ScriptFeatureEditor sfe = (ScriptFeatureEditor) editor;
			if(sfe.isScriptFeature()) {
				markerType = ScriptFeatureLineBreakpoint.MARKER_TYPE;
			} else {
				markerType = OScriptLineBreakpoint.MARKER_TYPE;
			}
		} else if(editor instanceof WebLingoEditor) {
			markerType = WebLingoLineBreakpoint.MARKER_TYPE;
		}
		if(markerType != null) {
			IMarker marker = (file == null) ? null : findMarker(file, markerType, line);
			if(marker != null) {
				// check if it's a secondary breakpoint
				final Boolean isSecondary = (Boolean) marker.getAttribute(
						AbstractOScriptLineBreakpoint.IS_SECONDARY_MARKER, false);
				if(isSecondary) {
					final Object primaryResource = marker.getAttribute(
							AbstractOScriptLineBreakpoint.PRIMARY_RESOURCE);
					// If attributes are missing, the primary line defaults to the current line and
					// the marker type to the generic line breakpoint marker.
					final int primaryLineNumber = marker.getAttribute(
							AbstractOScriptLineBreakpoint.PRIMARY_LINE_NUMBER, line);
					final String primaryMarkerType = marker.getAttribute(
							AbstractOScriptLineBreakpoint.PRIMARY_MARKER_TYPE, 
							IBreakpoint.LINE_BREAKPOINT_MARKER);
					// If the primary resource is not a file, the secondary marker itself is
					// returned. If the primary lookup finds nothing, the result is null and the
					// toggle creates a new breakpoint.
					if(primaryResource instanceof IFile) {
						marker = findMarker((IFile) primaryResource, 
								primaryMarkerType, primaryLineNumber);
					}
				}
			}
			return marker;
		} else {
			throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(),
	                "Unexpected editor type.")); //$NON-NLS-1$
		}
	}
	
	/**
	 * Unlike the factory's lookup, this falls back to SECONDARY_MARKER_TYPE markers on the same
	 * line, returning null only if neither type has a marker there.
	 */
	private IMarker findMarker(IFile file, String markerType, int line) throws CoreException {
		final IMarker[] markers = file.findMarkers(markerType,
				true, IResource.DEPTH_ZERO);
		final IMarker marker = Arrays.stream(markers)
				.filter(m -> m.getAttribute(IMarker.LINE_NUMBER, -1) == line)
				.findFirst().orElse(null);
		if(marker == null) {
			// fall back to secondary markers on the same line
			final IMarker[] secondaryMarkers = file.findMarkers(
					AbstractOScriptLineBreakpoint.SECONDARY_MARKER_TYPE,
					true, IResource.DEPTH_ZERO);
			return Arrays.stream(secondaryMarkers)
					.filter(m -> m.getAttribute(IMarker.LINE_NUMBER, -1) == line)
					.findFirst().orElse(null);
		}
		return marker;
	}
	
	/**
	 * Lets an editor refine breakpoint lines. validateBreakpointLineNumber takes a 1-based line
	 * and returns the line to use, or -1 when no breakpoint can be placed.
	 */
	public interface IBreakpointLineValidator {
		
		int validateBreakpointLineNumber(int lineNumber) throws CoreException;
		
		void updateMarkerPositions() throws CoreException;
		
	}

}
