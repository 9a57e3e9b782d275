/*
 * Base class for elements of the OScript debug model. It ties each element to an
 * OScriptDebugTarget and gives subclasses the target's VM wrapper, the project named by the launch
 * configuration, the model identifier, and a helper that wraps exceptions as DebugException.
 */
package com.weldero.oclipse.debug;

import com.weldero.oclipse.OclipsePlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.DebugElement;

public abstract class OScriptDebugElement extends DebugElement {
	protected OScriptDebugElement(OScriptDebugTarget target) {
		super(target);
	}
	
	/**
	 * The VM is reached through the target's process.
	 */
	protected final DebugVMWrapper getVM() {
		return getDebugTarget().getProcess().getVM();
	}
	
	/**
	 * The project name comes from the launch configuration's "project" attribute, defaulting to
	 * ""; a CoreException is logged and null is returned.
	 */
	protected final IProject getProject() {
		try {
			return ResourcesPlugin.getWorkspace().getRoot().getProject(
					getLaunch().getLaunchConfiguration().getAttribute("project", ""));
		} catch (CoreException e) {
			OclipsePlugin.log(e);
		}
		return null;
	}

	public final String getModelIdentifier() {
		return "com.weldero.oscriptDebugModel";
	}
	
	public OScriptDebugTarget getDebugTarget() {
		return (OScriptDebugTarget)super.getDebugTarget();
	}
	
	/**
	 * The status message falls back to the exception's class name when it has no localized
	 * message.
	 */
	public DebugException createDebugException(Exception e) {
		return new DebugException(new Status(IStatus.ERROR, OclipsePlugin.getID(), IStatus.OK,
				e.getLocalizedMessage() == null ? e.getClass().getName() : e.getLocalizedMessage(), e));
	}
}
