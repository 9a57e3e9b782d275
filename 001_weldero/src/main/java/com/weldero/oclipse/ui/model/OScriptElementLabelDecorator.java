/*
 * Adds lightweight overlays to ospace labels: a lock at bottom right for read-only ospaces, and a
 * deprecation overlay at top left with a yellow background for old-format ones. Other elements are
 * left undecorated.
 */
package com.weldero.oclipse.ui.model;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOSpace;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class OScriptElementLabelDecorator implements ILightweightLabelDecorator {

    private final ImageDescriptor OVERLAY_OSPACE_LOCKED;
    private final ImageDescriptor OVERLAY_OSPACE_DEPRECATED;
    
    /**
     * Descriptors are looked up once per decorator and reused for every decorate call.
     */
    public OScriptElementLabelDecorator() {
        OVERLAY_OSPACE_LOCKED = OclipsePlugin.getImageDescriptor("icons/ovr16/tree_lock_ovr.png");
        OVERLAY_OSPACE_DEPRECATED = OclipsePlugin.getImageDescriptor("icons/ovr16/ospace_deprecated16_ovr.png");

    }
    
    public void addListener(ILabelProviderListener listener) {
    }

    public void dispose() {
    }

    /**
     * Returning false means no property change makes the viewer redecorate an element.
     */
    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    public void removeListener(ILabelProviderListener listener) {
    }

    public void decorate(Object element, IDecoration decoration) {

        if (element instanceof IOSpace) {
            IOSpace ospace = (IOSpace) element;
            
            if (ospace.isReadOnly()){
                decoration.addOverlay(OVERLAY_OSPACE_LOCKED, IDecoration.BOTTOM_RIGHT);
            }
            
            // The two checks are independent, so a read-only old-format ospace shows both overlays
            // at their separate corners.
            if (ospace.isOldFormat()){
                decoration.addOverlay(OVERLAY_OSPACE_DEPRECATED, IDecoration.TOP_LEFT);
                decoration.setBackgroundColor(new Color(Display.getDefault(), new RGB(255, 255, 0)));
            }
        }
    }
}
