package com.weldero.oclipse.search;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * An interface to be implemented by a content provider which is associated to a
 * search result viewer page. Allows to retrieve elements in order to build up
 * the appropriate entries (nodes, decorators, etc.).
 * 
 * 
 */
public interface IOScriptSearchContentProvider extends IStructuredContentProvider {

	/**
	 * Informs the content provider, that the elements it created have changed
	 * and that the viewer will refresh. The content provider may drop references to elements
	 * or do some clean up work.
	 * 
	 * @param changedElements The changed elements
	 */
	public void elementsChanged(Object[] changedElements);
			
	/**
	 * Clears the cached data.
	 */
	public void clear();
	
}
