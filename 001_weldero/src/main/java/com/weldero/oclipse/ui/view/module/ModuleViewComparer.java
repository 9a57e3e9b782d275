/*
 * Tells the viewer when two tree elements are the same: model elements by their own equals and a
 * path-based hash, other objects by ordinary equality, with two nulls equal. A runtime exception
 * counts as not equal, or as hash 0.
 */
package com.weldero.oclipse.ui.view.module;

import com.weldero.oclipse.model.oscript.IOScriptElement;

import org.eclipse.jface.viewers.IElementComparer;

/**
 * OClipse implementation of {@link IElementComparer}.
 *
 */
public class ModuleViewComparer implements IElementComparer {

	@Override
	public boolean equals(Object a, Object b) {
		boolean retval = false;
		try {
			if (a instanceof IOScriptElement && b instanceof IOScriptElement) {
				retval = ((IOScriptElement)a).equals((IOScriptElement)b);
			} else if (a != null) {
				retval = a.equals(b);
			} else {
				retval = (b == null);
			}
		} catch (RuntimeException e) {
			retval = false;
		}
		return retval;
	}

	@Override
	public int hashCode(Object element) {
		int retval = 0;
		try {
			if (element instanceof IOScriptElement) {
				// Equal model elements must share a path, or the viewer's hash lookup would miss
				// them.
				retval = ((IOScriptElement)element).getPath().hashCode();
			} else if (element != null) {
				retval = element.hashCode();
			}
		} catch (RuntimeException e) {
			retval = 0;
		}
		return retval;
	}

}
