package com.weldero.oclipse.debug.ui.breakpoints;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.debug.ui.Messages;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.ui.texteditor.IMarkerUpdater;

/**
 * Keeps a breakpoint marker's line in step with document edits. It shifts a linked secondary
 * marker by the same number of lines.
 */
public abstract class AbstractOclipseBreakpointMarkerUpdater implements IMarkerUpdater {
	
	public AbstractOclipseBreakpointMarkerUpdater() {
	}
	
	public abstract String getMarkerType();

	/**
	 * LINE_NUMBER is the only attribute this updater maintains.
	 */
	public String[] getAttribute() {
		return new String[] { IMarker.LINE_NUMBER };
	}

	public boolean updateMarker(IMarker marker, IDocument document, Position position) {
		try {
			// Document lines count from 0 and marker lines from 1. An offset on the first line
			// gives line 1.
			int line = document.getLineOfOffset(position.getOffset()) + 1;
			
			if (marker.getAttribute(AbstractOScriptLineBreakpoint.HAS_SECONDARY_MARKER, false)) {
				IMarker secondary = getSecondaryMarker(marker);
				
				// Must run before LINE_NUMBER is overwritten below, because subclasses compare
				// against the stored old line. For example, old 10 and new 12 give delta 2, so a
				// secondary at 40 moves to 42.
				int delta = getLineDelta(marker, secondary, line); 
				if (secondary != null && delta != 0) {
					int secondaryLine = secondary.getAttribute(IMarker.LINE_NUMBER, -1);
					// A secondary with no line attribute is left as it is.
					if (secondaryLine != -1) {
						secondary.setAttribute(IMarker.LINE_NUMBER, secondaryLine + delta);
					}
				}
			}
			
			marker.setAttribute(IMarker.LINE_NUMBER, line);			

		} catch (BadLocationException | CoreException e) {
			HLogger.getLogger().error(MessageFormat.format(Messages.Breakpoint_MarkerUpdateFailed, e));
			// Returning false tells the marker framework to delete the marker.
			return false;
		}

		return true;
	}
	
	/**
	 * Location updates can either be triggered by edits to the primary resource (e.g., adding or 
	 * deleting a line) which then affects the line difference between the primary and secondary marker 
	 * resources.
	 * <p>
	 * OR they can be triggered by edits in the secondary resource which adds or deletes lines
	 * thereby changing the line difference. Either way the subclass should return the
	 * difference between the two marker resource locations. The difference maybe be signed.
	 * 
	 * @param marker		primary marker
	 * @param secondary		secondary marker
	 * @param newLine		new line number returned by document location calculations
	 * @return				the line location delta
	 */
	protected abstract int getLineDelta(IMarker marker, IMarker secondary, int newLine);
	
	/**
	 * Returns null when the flag is unset, the URI or id is missing, the URI matches zero or
	 * several workspace files, or a lookup fails.
	 */
	private IMarker getSecondaryMarker(IMarker marker) {
		try {
			if (!marker.getAttribute(AbstractOScriptLineBreakpoint.HAS_SECONDARY_MARKER, false))
				return null;
			
			final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

			/*
			 * Find the secondary resource file based on its URI as defined in the primary's 
			 * marker properties.
			 */
			String secondaryResource = marker.getAttribute(AbstractOScriptLineBreakpoint.SECONDARY_RESOURCE, null);
			if (secondaryResource == null)
				return null;
			
			URI secondaryURI = new URI(secondaryResource);
			IFile[] files = root.findFilesForLocationURI(secondaryURI); 
			
			// A location linked into several projects is ambiguous, so no secondary is used.
			if (files.length != 1)
				return null;

			IFile secondaryFile = files[0];			
			
			/*
			 * Find the existing secondary marker using its id which is stored in the
			 * primary's marker properties...
			 */
			String secondaryIdString = marker.getAttribute(AbstractOScriptLineBreakpoint.SECONDARY_MARKER_ID, null);
			if (secondaryIdString == null)
				return null;
			
			Long secondaryId = Long.valueOf(secondaryIdString);
			return secondaryFile.findMarker(secondaryId.longValue());
			
		} catch (URISyntaxException | CoreException e) {
			HLogger.getLogger().error("Cannot get secondary breakpoint marker."); //$NON-NLS-1$
			HLogger.getLogger().error(e);
		}
		
		return null;
	}

}
