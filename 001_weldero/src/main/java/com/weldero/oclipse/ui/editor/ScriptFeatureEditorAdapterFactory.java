/*
 * Supplies a new OclipseEditorToggleBreakpointsTarget when a ScriptFeatureEditor is asked for
 * IToggleBreakpointsTarget or a subtype of it, and returns null for any other object or adapter
 * type.
 */
package com.weldero.oclipse.ui.editor;

import com.weldero.oclipse.debug.ui.breakpoints.OclipseEditorToggleBreakpointsTarget;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;

public class ScriptFeatureEditorAdapterFactory implements IAdapterFactory {
	/**
	 * Tells the platform which adapter types this factory can be asked for; it must stay in step
	 * with the check in getAdapter.
	 */
	private final static Class<?>[] ADAPTER_LIST = new Class[] { IToggleBreakpointsTarget.class };

	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		if ((IToggleBreakpointsTarget.class.isAssignableFrom(adapterType)) && (adaptableObject instanceof ScriptFeatureEditor)) {
			return adapterType.cast(new OclipseEditorToggleBreakpointsTarget());
		}

		return null;
	}

	public Class<?>[] getAdapterList() {
		return ADAPTER_LIST;
	}
}
