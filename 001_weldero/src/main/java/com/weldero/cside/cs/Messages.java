/*
 * Holds localized strings for the content server checks; the static initializer fills each public
 * field from the messages bundle by matching field names to keys.
 */
package com.weldero.cside.cs;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	  private static final String BUNDLE_NAME = "com.weldero.cside.cs.messages"; //$NON-NLS-1$

	static {
		    // initialize resource bundle
		    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
		  }

	private Messages() {
		}
	
	// ContentServer
	public static String Path_Permissions;
	/**
	 * Keys ending in __0__ are patterns taking one MessageFormat argument.
	 */
	public static String Directory_Permissions__0__;
	public static String Check_Permissions__0__;
	public static String OK_Permissions__0__;
	public static String Retrieve_CS_Directory;
	public static String Retrieve_User_Directory;
	public static String Retrieve_System_Directory;
		
}
