/*
 * Holds the localized texts of the module explorer handlers. When the class is first loaded,
 * NLS.initializeMessages fills each public static String field from the properties bundle named by
 * BUNDLE_NAME, matching keys to field names. Fields ending in __0__ or __0____1__ hold
 * MessageFormat patterns with one or two arguments. NewFeatureHandler, for example, passes a
 * feature name and its object.
 */
package com.weldero.oclipse.ui.handlers.moduleexplorer;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.weldero.oclipse.ui.handlers.moduleexplorer.messages"; //$NON-NLS-1$

	public static String NewFeature_dialogTitle;

	public static String NewFeature_dialogBody;

	public static String NewFeature_alreadyExists__0____1__;

	public static String NewObject_chooseName__0__;

	public static String NewObject_alreadyChildOf__0____1__;

	public static String NewObject_newOrphanIn__0__;

	public static String NewObject_newOrphanDialogBody;

	public static String NewObject_newOrphanName__0__;

	public static String NewObject_newOrphanTitle;

	public static String NewObject_newOrphanSelectDestination;

	public static String NewObject_newOrphanNoDestination;

	public static String NewObject_newChildTitle;

	public static String NewOSpace_dialogTitle;

	public static String NewOSpace_chooseName__0__;

	public static String NewOSpace_alreadyExists__0____1__;

	public static String OpenOSpace_lockedDialogTitle;

	public static String OpenOSpace_lockedDialogBody;

	public static String OpenOSpace_lockedDialogLocked;

	public static String OpenOSpace_lockedDialogUnlocked;

	public static String OpenOSpace_error;

	public static String CloseOSpace_error;

	public static String AddToGlobals_dialogTitle;

	public static String AddToGlobals_dialogBody__0__;

	public static String AddToGlobals_error;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is used only through its static fields.
	 */
	private Messages() {
	}
}
