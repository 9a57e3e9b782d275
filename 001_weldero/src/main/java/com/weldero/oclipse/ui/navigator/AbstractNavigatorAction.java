package com.weldero.oclipse.ui.navigator;

import org.eclipse.jface.action.Action;

/**
 * Navigator action that belongs to an action group and is visible only while it is enabled.
 */
public abstract class AbstractNavigatorAction extends Action {

	/**
	 * Name of the group this action is placed in.
	 */
	public abstract String getActionGroup();

	public boolean isVisible() {
		// Visibility follows enablement, so disabling an action hides it.
		return isEnabled();
	}
}
