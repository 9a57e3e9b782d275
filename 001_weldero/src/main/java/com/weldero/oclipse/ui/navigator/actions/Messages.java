/*
 * Holds the text for the navigator actions as public static String fields that the NLS class fills
 * in once, when the class loads, from the properties bundle named below. Callers read the fields
 * directly. For example, ForceBuildOSpace uses BuildOSpace as its label, and it passes
 * BuildOSpace_build__0__ to MessageFormat.format along with a folder name.
 */
package com.weldero.oclipse.ui.navigator.actions;

import org.eclipse.osgi.util.NLS;

@SuppressWarnings("javadoc")
public class Messages extends NLS
{
	/**
	 * The base name of the properties bundle, given without its locale suffix or extension. Each
	 * key in it must match a field name below exactly.
	 */
	private static final String BUNDLE_NAME = "com.weldero.oclipse.ui.navigator.actions.messages"; //$NON-NLS-1$

	/**
	 * Each field takes the bundle value whose key has the same name. NLS gives a field with no
	 * matching key a "missing message" text rather than leaving it null.
	 */
	public static String DeleteAction_delete;
	public static String ExportOsxAction_exportOSX;
	public static String OpenObjectSourceFileAction_CouldNotOpenFile;
	public static String OpenObjectSourceFileAction_ErrorOpeningFile;
	public static String OpenObjectSourceFileAction_Label;
	public static String BuildModule;
    public static String BuildModule_failed;
    public static String BuildModule_getModule;
    public static String BuildModule_prepareFolder;
	public static String BuildModule_noSourceFolder__0__;
	public static String BuildModule_buildOSpace__0__;
	public static String BuildModule_copySupplementalFiles;
	public static String BuildModule_copySupplementalFilesCompleted;
	public static String BuildModule_coreModuleNoSupplementalFiles__0__;
	public static String BuildModule_copy__0__to__1__Failed;
	public static String BuildModule_rollback__0__from__1__;
	public static String BuildModule_rollbackSuccess;
	public static String BuildModule_readFile__0__failed;
	public static String BuildModule_invalidVersion__0__;
	public static String BuildOSpace;
	public static String BuildOSpace_failedToListMembers__0__;
	public static String BuildOSpace_noSourceFolder__0__;
	public static String BuildOSpace_build__0__;
	public static String BuildOSpace_build__0__failed;
	public static String New_OScriptProject;
	public static String New_Module;
	public static String New_OSpace;
	public static String New_Package;
	public static String New_Object;
	public static String New_ScriptFile;
    public static String ShowIn;

	/**
	 * Running this in the static initializer means every field is set before any action reads a
	 * message.
	 */
	static
	{
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the class is used only through its static fields.
	 */
	private Messages()
	{
	}
}
