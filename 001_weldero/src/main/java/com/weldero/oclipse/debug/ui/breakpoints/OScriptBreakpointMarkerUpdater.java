/*
 * Keeps OScript source line breakpoint markers in step with edits, and moves any secondary marker
 * by as many lines as the primary one moved.
 */
package com.weldero.oclipse.debug.ui.breakpoints;

import org.eclipse.core.resources.IMarker;

public final class OScriptBreakpointMarkerUpdater extends AbstractOclipseBreakpointMarkerUpdater {
	
	/**
	 * The primary marker must be a line breakpoint
	 */
	@Override
	public String getMarkerType() {
		return OScriptSourceLineBreakpoint.MARKER_TYPE;
	}
	
	/* (non-Javadoc)
	 * @see com.weldero.oclipse.debug.ui.breakpoints.AbstractOclipseBreakpointMarkerUpdater#getLineDelta(org.eclipse.core.resources.IMarker, org.eclipse.core.resources.IMarker, int)
	 */
	@Override
	protected int getLineDelta(IMarker marker, IMarker secondary,
			int newLine) {
		int line = marker.getAttribute(IMarker.LINE_NUMBER, -1);
			
		int delta = 0;
		// For example, a stored line of 10 and a new line of 12 give a delta of 2. A marker with
		// no line number gives 0, so the secondary marker does not move.
		if (line != -1)
			delta = newLine - line;
		
		return delta;
	}
}
