/*
 * Holds the localized strings for the actions. NLS.initializeMessages fills each public static
 * String field from the com.weldero.oclipse.ui.actions.messages bundle by matching field names to
 * keys.
 */
package com.weldero.oclipse.ui.actions;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.weldero.oclipse.ui.actions.messages"; //$NON-NLS-1$

	public static String OverrideFeaturesAction_unableToFindEditor;

	public static String OverrideFeaturesAction_unableToOpenFile;

	public static String OverrideFeaturesAction_unableToValidateEditorInput;

	public static String OverwriteObjectAction_operationWillOverwriteContents__0__;

	public static String OverwriteObjectAction_warning;

	public static String ContentFormat_label;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Not instantiable, so only the static fields are used.
	 */
	private Messages() {
	}
}
