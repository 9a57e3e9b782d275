/*
 * Holds localized strings for this package: the static initializer has NLS assign each public
 * static String field the value stored under the key with the same name in the bundle named by
 * BUNDLE_NAME. A field is only filled when its name matches a key exactly, so renaming a field or
 * a key on one side alone unbinds it.
 */
package com.weldero.oclipse.debug.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle; NLS resolves locale variants from it.
	 */
	private static final String BUNDLE_NAME = "com.weldero.oclipse.debug.ui.messages"; //$NON-NLS-1$

	/**
	 * Private constructor; the class is used only through its static fields.
	 */
	private Messages() {
	}

	public static String WebLingoBreakpoint_Message__0____1__;
	public static String WebLingoBreakpoint_NoDestination__0__;
	public static String WebLingoBreakpoint_NoModule__0__;
	public static String WebLingoBreakpoint_NotInHtmlFolder__0__;
	public static String WebLingoBreakpoint_CannotToggleMustBuildFirst;
	public static String WebLingoBreakpoint_CannotToggleBuildErrors__0__;
	public static String WebLingoBreakpoint_CannotToggleNoVM__0__;
	public static String WebLingoBreakpoint_NoValidLine;
	public static String OScriptBreakpoint_Message__0____1__;

	public static String Breakpoint_NoValidLineNoVM;
	public static String Breakpoint_MarkerUpdateFailed;
	public static String Breakpoint_MarkerExistsSkipCreate__0__1__2__;
	public static String Breakpoint_RemoveFromLine__0__1__2__;
	public static String Breakpoint_CannotCreateMoveToNewLine__0__1__2__;
	public static String Breakpoint_CreateBreakpoint__0__1__2__;
	public static String Breakpoint_CannotCreate__0__1__;
	public static String Breakpoint_CannotCreate_NoVM_NoModel__0__1__;
	public static String Breakpoint_CannotCreate_NoVMLocation__0__1__;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
