package com.weldero.oclipse.ui.view.typehierarchy;

import com.weldero.oclipse.model.oscript.IOSpaceObject;

/**
 * ObjectHierarchy calls objectHierarchyInputChanged after each successful rebuild, including one
 * that ends with no input.
 */
public interface IObjectHierarchyChangedListener {
	/**
	 * The input and focus object of the hierarchy has changed,
	 * completely free all caches and displays and setup new ones!
	 */
	void objectHierarchyInputChanged();

	/**
	 * Only inner data of the hierarchy has changed, but input and focus object
	 * remains unchanged.
	 * 
	 * Possible listener implementations can: 
	 * <ul>
	 * <li>compare their caches to the parameter and check,</li>
	 * <li>do an unconditional display refresh,</li>
	 * <li>do nothing (if they are not dependent on the hierarchy state)</li>
	 * </ul>
	 * 
	 * @param modifiedObjects objects whose hierarchy state has changed
	 */
	void objectHierarchyChanged(IOSpaceObject modifiedObjects[]);
}
