/*
 * Adds a problem overlay to resources shown in the navigator. decorate finds the highest
 * problem-marker severity on the resource and everything beneath it, then places an error or
 * warning icon at the bottom left; other severities add nothing. The decorator keeps no listeners
 * and reports no property as affecting its decorations.
 */
package com.weldero.oclipse.ui.navigator;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;

public class OScriptResourceLabelDecorator implements ILightweightLabelDecorator {

	/**
	 * Descriptors are looked up once per decorator instance and passed to the decoration, which
	 * renders them.
	 */
	private final ImageDescriptor OVERLAY_ERROR =
			OclipsePlugin.getImageDescriptor("icons/ovr16/error_co.png");
	
	private final ImageDescriptor OVERLAY_WARNING =
			OclipsePlugin.getImageDescriptor("icons/ovr16/warning_co.png");
	
	@Override
	public void addListener(ILabelProviderListener listener) {
		// ignore
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		// Returning false means no property change triggers re-decoration through this method.
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
		// ignore
	}

	@Override
	public void decorate(Object element, IDecoration decoration) {
		if (element instanceof IResource) {
			OclipsePlugin.trace("Decorating element " + element.toString());
			try {
				IResource r = (IResource)element;
				// Missing resources and closed projects are skipped before the marker query, with
				// only a debug log.
				if (!r.exists()) {
					HLogger.getLogger().debug(
						"OscriptResourceDecorator.decorate(%s) while resource does not exists !", 
						element);
					return;
				}
				if (r instanceof IProject && ! ((IProject) r).isOpen()) {
					HLogger.getLogger().debug(
						"OscriptResourceDecorator.decorate(%s) while project is closed !", 
						element);
					return;
				}
				// DEPTH_INFINITE lets a folder or project show an error when any file below it has
				// one.
				int maxSeverity = r.findMaxProblemSeverity(
						IMarker.PROBLEM, 
						true, 
						IResource.DEPTH_INFINITE);
				// An error returns so only one overlay is added.
				if (maxSeverity == IMarker.SEVERITY_ERROR) {
					decoration.addOverlay(OVERLAY_ERROR, IDecoration.BOTTOM_LEFT);
					return;
				}
				else if (maxSeverity == IMarker.SEVERITY_WARNING) {
					decoration.addOverlay(OVERLAY_WARNING, IDecoration.BOTTOM_LEFT);
				}
			}
			catch (CoreException e) {
				// A failed marker query is logged and the element is left undecorated.
				OclipsePlugin.log(e);
			}
		}
		
	}
}
