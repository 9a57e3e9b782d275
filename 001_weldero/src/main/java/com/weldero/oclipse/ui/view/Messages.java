package com.weldero.oclipse.ui.view;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized strings for this package.
 */
public class Messages extends NLS {
	/**
	 * Base name of the properties bundle. Each public static String field is filled from the key
	 * with the same name.
	 */
	private static final String BUNDLE_NAME = "com.weldero.oclipse.ui.view.messages"; //$NON-NLS-1$
	
	public static String Outline_CannotGetInheritedFeaturesNoVM;
	public static String OScriptElement_deprecatedOLLFormat;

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
