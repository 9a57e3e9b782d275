/*
 * Base line breakpoint for the OScript debug model that can own a second marker, held in memory
 * beside the breakpoint's own marker. The attribute keys, each prefixed with the plugin ID, link a
 * primary marker to its secondary one. delete removes the secondary marker before the breakpoint
 * itself.
 */
package com.weldero.oclipse.debug.ui.breakpoints;

import com.weldero.oclipse.OclipsePlugin;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.LineBreakpoint;

public abstract class AbstractOScriptLineBreakpoint extends LineBreakpoint {
    
    /**
     * The marker updater reads HAS_SECONDARY_MARKER, SECONDARY_RESOURCE and SECONDARY_MARKER_ID
     * from the primary marker to find and shift the secondary one.
     */
    public static final String 
    	SECONDARY_MARKER_TYPE = 
    		OclipsePlugin.getID() + ".secondaryLineBreakpointMarker", //$NON-NLS-1$
    	HAS_SECONDARY_MARKER = 
    		OclipsePlugin.getID() + ".lineBreakpoint.hasSecondaryMarker", //$NON-NLS-1$
    	IS_SECONDARY_MARKER = 
    		OclipsePlugin.getID() + ".lineBreakpoint.isSecondaryMarker", //$NON-NLS-1$
    	PRIMARY_RESOURCE = 
    		OclipsePlugin.getID() + ".lineBreakpoint.primaryResource", //$NON-NLS-1$
    	PRIMARY_LINE_NUMBER = 
    		OclipsePlugin.getID() + ".lineBreakpoint.primaryLineNumber", //$NON-NLS-1$
    	PRIMARY_MARKER_TYPE = 
    		OclipsePlugin.getID() + ".lineBreakpoint.primaryMarkerType", //$NON-NLS-1$
    	SECONDARY_RESOURCE = 
    		OclipsePlugin.getID() + ".lineBreakpoint.secondaryResource", //$NON-NLS-1$
    	SECONDARY_LINE_NUMBER = 
    		OclipsePlugin.getID() + ".lineBreakpoint.secondaryLineNumber", //$NON-NLS-1$
    	SECONDARY_MARKER_ID = 
    		OclipsePlugin.getID() + ".lineBreakpoint.secondaryMarkerId"; //$NON-NLS-1$
    
    /**
     * This reference is held only in this object, not in any marker attribute; null means there is
     * no secondary marker.
     */
    private IMarker secondaryMarker;
    
    @Override
    public String getModelIdentifier() {
        return "com.weldero.oscriptDebugModel"; //$NON-NLS-1$
    }
    
    /**
     * Deletes the secondary marker, if any, along with this breakpoint.
     */
    @Override
    public void delete() throws CoreException {
    	// The secondary marker is deleted first so it does not outlive the breakpoint's own
    	// marker.
    	if (hasSecondaryMarker()) {
	        IMarker secondary = getSecondaryMarker();
	        secondary.delete();
    	}
        
        super.delete();
    }
    
    public boolean hasSecondaryMarker() {
    	if (secondaryMarker != null)
    		return true;
    	return false;
    }
    
    public IMarker getSecondaryMarker() {
    	return secondaryMarker;
    }
    
    public void setSecondaryMarker(IMarker marker) {
    	this.secondaryMarker = marker;
    }
    
    public void removeSecondaryMarker() throws CoreException {
    	// Calling this with no secondary marker does nothing. The field is cleared only after a
    	// successful delete, so if delete throws, hasSecondaryMarker still returns true.
    	if (secondaryMarker != null) {
	    	secondaryMarker.delete();
	    	secondaryMarker = null;
    	}
    }
}
