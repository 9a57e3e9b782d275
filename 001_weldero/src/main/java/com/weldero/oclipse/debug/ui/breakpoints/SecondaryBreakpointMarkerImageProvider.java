package com.weldero.oclipse.debug.ui.breakpoints;

import com.weldero.oclipse.OclipsePlugin;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.texteditor.IAnnotationImageProvider;
import org.eclipse.ui.texteditor.MarkerAnnotation;

/**
 * Supplies annotation images for breakpoint markers. A secondary marker shows the enabled state of
 * its primary breakpoint. When the breakpoint manager is disabled, a skip overlay is drawn at the
 * top left.
 */
public class SecondaryBreakpointMarkerImageProvider implements IAnnotationImageProvider {

	private final ImageDescriptor OVERLAY_SKIP_ALL_BREAKPOINTS = 
			OclipsePlugin.getImageDescriptor("icons/ovr16/skip_breakpoint_ov.png"); //$NON-NLS-1$
	
	@Override
	public Image getManagedImage(Annotation annotation) {
		try {
			if (annotation instanceof MarkerAnnotation) {
				// No related breakpoint means no image, so the default annotation image applies.
				IBreakpoint breakpoint = findBreakpoint((MarkerAnnotation) annotation);
				if (breakpoint == null) {
					return null;
				}
				boolean enabled = breakpoint.isEnabled();
				Image img = getImage(enabled);
				if (img != null) {
					IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
					if (!breakpointManager.isEnabled()) {
						DecorationOverlayIcon ovr = new DecorationOverlayIcon(img,
								OVERLAY_SKIP_ALL_BREAKPOINTS, IDecoration.TOP_LEFT);
						// The overlay composite is a new Image on every call, unlike the shared
						// base images.
						img = ovr.createImage();
					}
					return img;
				}
			}
		} catch (CoreException e) {
			OclipsePlugin.logError("Cannot find annotation image.", e);
		}
		return null;
	}

	@Override
	public String getImageDescriptorId(Annotation annotation) {
		try {
			if (annotation instanceof MarkerAnnotation) {
				IBreakpoint breakpoint = findBreakpoint((MarkerAnnotation) annotation);
				if (breakpoint == null) {
					return null;
				}
				if (breakpoint.isEnabled()) {
					// These ids must match the strings compared in getImage(String); otherwise
					// getImageDescriptor returns null.
					return new StringBuilder(String.valueOf(OclipsePlugin.getID()))
							.append(".breakpoint.enabledImage") //$NON-NLS-1$
								.toString();
				}
				return new StringBuilder(String.valueOf(OclipsePlugin.getID()))
						.append(".breakpoint.disabledImage") //$NON-NLS-1$
							.toString();
			}
		} catch (CoreException e) {
			OclipsePlugin.logError("Cannot find annotation image.", e);
		}
		return null;
	}

	@Override
	public ImageDescriptor getImageDescriptor(String imageDescriptorId) {
		Image img = getImage(imageDescriptorId);
		if (img != null) {
			IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
			if (!breakpointManager.isEnabled()) {
				return new DecorationOverlayIcon(img, OVERLAY_SKIP_ALL_BREAKPOINTS, IDecoration.TOP_LEFT);
			}
			return ImageDescriptor.createFromImage(img);
		}
		return null;
	}

	/**
	 * Returns the breakpoint related to the given marker. If the marker belongs to a secondary
	 * breakpoint, i.e. breakpoint located in a VM script, the related primary breakpoint is returned.
	 * 
	 * @return related primary breakpoint
	 */
	private IBreakpoint findBreakpoint(MarkerAnnotation annotation) throws CoreException {
		final IMarker marker = annotation.getMarker();
		final boolean isSecondary = marker.getAttribute(AbstractOScriptLineBreakpoint
				 .IS_SECONDARY_MARKER, false);
		IBreakpoint breakpoint = null;
		// The primary breakpoint is found by a linear scan of the OScript debug model breakpoints.
		// A match needs the identical resource object and line. Null is returned when no
		// breakpoint matches or the primary line attribute is missing.
		if(isSecondary) {
			final IResource primaryResource = (IResource) marker.getAttribute(AbstractOScriptLineBreakpoint
					.PRIMARY_RESOURCE);
			final int primaryLineNo = marker.getAttribute(AbstractOScriptLineBreakpoint
					.PRIMARY_LINE_NUMBER, -1);
			final IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager()
					.getBreakpoints("com.weldero.oscriptDebugModel");
			for (int i = 0; i < breakpoints.length; i++) {
				final IBreakpoint b = breakpoints[i];
				final IMarker breakpointMarker = b.getMarker();
				if (breakpointMarker.getResource() == primaryResource &&
						breakpointMarker.getAttribute(IMarker.LINE_NUMBER, -1) == primaryLineNo) {
					breakpoint = b;
					break;
				}
			}
		} else {
			breakpoint = DebugPlugin.getDefault().getBreakpointManager().getBreakpoint(marker);
		}
		return breakpoint;
	}

	private Image getImage(boolean enabled) {
		if (enabled) {
			return OclipsePlugin.getDefault().getSharedImage("icons/brkp_obj.png"); //$NON-NLS-1$
		} else {
			return OclipsePlugin.getDefault().getSharedImage("icons/brkpd_obj.png"); //$NON-NLS-1$
		}
	}

	/**
	 * Any id other than the two breakpoint ids yields null.
	 */
	private Image getImage(String descriptorId) {
		if (descriptorId.equals(new StringBuilder(String.valueOf(OclipsePlugin.getID()))
				.append(".breakpoint.enabledImage").toString())) { //$NON-NLS-1$
			return getImage(true);
		} else if (descriptorId.equals(new StringBuilder(String.valueOf(OclipsePlugin.getID()))
				.append(".breakpoint.disabledImage").toString())) { //$NON-NLS-1$
			return getImage(false);
		}
		return null;
	}

}
