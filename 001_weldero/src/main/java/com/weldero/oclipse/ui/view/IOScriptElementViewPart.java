package com.weldero.oclipse.ui.view;

import com.weldero.oclipse.model.oscript.IOScriptElement;

import org.eclipse.ui.IViewPart;

/**
 * An interface for the various OScriptElementViews. This allows the views to be accessed
 * using a common interface.
 */
public interface IOScriptElementViewPart extends IViewPart {
	
	/**
	 * Set the the currently selected OSpaceItem in this view.
	 * This OSpaceItem is typically also the selection in the current
	 * Target Explorer tree view.
	 * @param ospaceItem The IOSpaceItem
	 */
	public void setSelectedElement(IOScriptElement ospaceItem);
	
	/**
	 * Get the the currently selected OSpaceItem in this view.
	 * This OSpaceItem is typically also the selection in the current
	 * Target Explorer tree view.
	 * @return The IOSpaceItem
	 */
	public IOScriptElement getSelectedElement();
	
}
