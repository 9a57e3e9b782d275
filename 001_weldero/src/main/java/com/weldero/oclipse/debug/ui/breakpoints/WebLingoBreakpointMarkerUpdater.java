/*
 * Marker updater for WebLingo breakpoints that derives a line shift from the secondary marker.
 */
package com.weldero.oclipse.debug.ui.breakpoints;

import org.eclipse.core.resources.IMarker;

public final class WebLingoBreakpointMarkerUpdater extends AbstractOclipseBreakpointMarkerUpdater {

	@Override
	public String getMarkerType() {
		return WebLingoLineBreakpoint.MARKER_TYPE;
	}

	/**
	 * Returns newLine minus the secondary marker's line, for example 13 - 10 = 3, or 0 when there
	 * is no secondary marker or it has no line.
	 */
	@Override
	protected int getLineDelta(final IMarker marker,
			final IMarker secondary, final int newLine) {
		int delta = 0;
		if(secondary != null) {
			final int line = secondary.getAttribute(IMarker.LINE_NUMBER, -1);
			if(line != -1) {
				delta = newLine - line;
			}
		}
		return delta;
	}
	
}
