/*
 * For OScript stack frames, returns the shared content provider from
 * OScriptStackFrameContentProvider.getInstance() whenever an IElementContentProvider is requested.
 * Every other object or adapter type gets null.
 */
package com.weldero.oclipse.debug.ui;

import com.weldero.oclipse.debug.OScriptStackFrame;
import com.weldero.oclipse.debug.ui.views.OScriptStackFrameContentProvider;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;

/**
 * Adapt debug model elements to the debug model view.
 *
 */
public class VariablesViewAdapterFactory implements IAdapterFactory {
	
	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {

		if (adapterType == IElementContentProvider.class) {
			if (adaptableObject instanceof OScriptStackFrame) {
				return adapterType.cast(OScriptStackFrameContentProvider.getInstance());
			}
		}

		// Null tells the adapter manager that this factory cannot adapt the object, so other
		// factories or the defaults apply.
		return null;
	}

	@Override
	public Class<?>[] getAdapterList() {
		return new Class[] { IElementContentProvider.class };
	}
}
