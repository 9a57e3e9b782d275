/*
 * Supplies rows for the globals tree. A sorted name-to-value map set as viewer input becomes one
 * top-level variable per entry, and each variable's value provides its nested children. The server
 * used to build those variables comes from setProject and must be set before the input arrives.
 */
package com.weldero.oclipse.ui.view.globals;

import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOScriptVariable;
import com.weldero.oclipse.model.oscript.impl.OScriptServer;
import com.weldero.oclipse.model.oscript.impl.OScriptVariable;

import java.util.Map;
import java.util.SortedMap;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class GlobalsViewContentProvider implements ITreeContentProvider {

	/**
	 * Server given to every top-level variable; getElements casts it to OScriptServer.
	 */
	IOScriptServer server;
	
	public void setProject(IOScriptServer server) {
		this.server = server;
	}
	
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
		// Anything that is not a variable, such as the map input itself, has no children.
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

		// Any other input, such as the placeholder string or null, gives an empty tree. Because
		// the input is a SortedMap, rows come out in the map's sort order.
		if (inputElement instanceof SortedMap<?, ?>) {
			SortedMap<String, Long> map = (SortedMap<String, Long>) inputElement;
			elements = new Object[map.size()];
			int i = 0;

			for (Map.Entry<String, Long> entry : map.entrySet()) {
				// Each entry becomes a new variable for the current server. For example, a map
				// {alpha→3, beta→7} yields two rows, alpha then beta, with the Long value passed
				// through as given.
				elements[i] = new OScriptVariable((OScriptServer)server, entry.getKey(), entry.getValue());
				i++;
			}
			
			return elements;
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
			// The variable reports its own parent, which the viewer uses to reveal nested items.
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
			// Asks the value directly, so the expand arrow can be decided without listing the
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
