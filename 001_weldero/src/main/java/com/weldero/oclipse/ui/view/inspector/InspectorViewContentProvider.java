/*
 * Supplies rows for the inspector tree. A feature given as input yields its variable as the single
 * root, variables expand through the children of their values, and any other input gives an empty
 * tree.
 */
package com.weldero.oclipse.ui.view.inspector;

import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptVariable;
import com.weldero.oclipse.model.oscript.ModelInformationUnavailableExeption;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class InspectorViewContentProvider implements ITreeContentProvider {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.
	 * Object)
	 */
	public Object[] getChildren(Object parentElement) {
		// Only variables have children; the feature input itself has none.
		Object[] children = new Object[0];

		if (parentElement instanceof IOScriptVariable) {
			children = ((IOScriptVariable) parentElement).getValue()
					.getChildren().toArray();
		}

		return children;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java
	 * .lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		Object[] elements = new Object[0];

		try {
			// Only feature input produces a root. The placeholder "Root", null, or a non-feature
			// element all give an empty array.
			if (inputElement instanceof IFeature) {
				// Exactly one root: the feature's variable.
				elements = new IOScriptVariable[] {
						((IFeature) inputElement).getVariable()
				};
			}
		} catch (ModelInformationUnavailableExeption exeption) {
			// no variable available: show nothing
		}
		
		return elements;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.
	 * Object)
	 */
	public Object getParent(Object element) {
		Object parent = null;

		if (element instanceof IOScriptVariable) {
			// The variable reports its own parent, letting the viewer reveal nested items.
			parent = ((IOScriptVariable) element).getParent();
		}

		return parent;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.
	 * Object)
	 */
	public boolean hasChildren(Object element) {
		if (element instanceof IOScriptVariable) {
			// Asks the value directly, so the expand arrow is decided without fetching the
			// children.
			return ((IOScriptVariable) element).getValue().hasChildren();
		} else {
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
	 * java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
