package com.weldero.oclipse.ui.view.module.actions;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized strings for this package.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.weldero.oclipse.ui.view.module.actions.messages"; //$NON-NLS-1$

	public static String VMActionGroup_startVM;

	public static String VMActionGroup_stopVM;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Not instantiable.
	 */
	private Messages() {
	}
}
