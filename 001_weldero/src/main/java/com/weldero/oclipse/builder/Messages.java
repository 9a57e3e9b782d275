/*
 * Holds the localized message texts of the builder package. When the class initializes, NLS fills
 * each public static String field from the properties bundle named by BUNDLE_NAME, matching keys
 * to field names. Fields whose names carry __0__ or __1__ are used as MessageFormat patterns, as
 * in BuildContext and OmniBuilder, where callers pass project names, folder paths and similar
 * values as arguments. Code elsewhere reads the fields directly, so a field only has usable text
 * after this class has been initialized.
 */
package com.weldero.oclipse.builder;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	/**
	 * Base name of the properties bundle. NLS looks up locale-specific variants of it, and a field
	 * with no matching key gets a placeholder text while NLS reports the missing message.
	 */
	private static final String BUNDLE_NAME = "com.weldero.oclipse.builder.messages"; //$NON-NLS-1$
	/**
	 * Each field must stay public, static, non-final and of type String, because NLS assigns it by
	 * reflection using its name as the key. Renaming a field therefore also requires renaming its
	 * key in the properties bundle, or the text is lost.
	 */
	public static String Build_Clean_Project__0__;
	public static String Build_Clean_Project__0__complete;
	public static String Build_Clean_OScript__0__;
	public static String Build_Clean_Weblingo_and_Support__0__;
	public static String Build_Project__0__;
	public static String Build_Incremental_Project__0__;
	public static String Build_Full_Project__0__;
	public static String Build_Project__0__Successful;
	public static String Build_Project__0__Canceled;
	public static String Build_OScript_Build_OSpaces;
	public static String Build_OScript_Build_OSpace;
	public static String Build_OScript_Save_OSpaces;
	public static String Build_OScript_Complete__0__;
	public static String Build_OScript_VMNotAvailable;
	public static String Build_OScript_CheckVM;
	public static String Build_OScript_LockVM;
	public static String Build_OScript_UnlockVM;
	public static String Build_OScript_Parsing__0__;
	public static String Build_OScript_Get_Dependencies;
	public static String Build_OScript_Error_NoVM;
	public static String Build_OScript_Error_VM_Suspended;
	public static String Build_OScript_GetDelta;
	public static String Build_OScript_FindDelta;
	public static String Build_OScript_Failed;
	public static String Build_OScript_Build_OSpace__0__Failed;
	public static String Build_OScript_Compile__0__Failed;
	public static String Build_OScript_Failed_Parse_OSpace__0__;
	public static String Build_OScript_Create_Backup__0__;
	public static String Build_OScript_Clear_Markers;
	public static String Build_OScript_Argument_OSpace__0__;
	public static String Build_OScript_Argument_Module__0__;
	public static String Build_OScript_OSpace__0__Already_In_Project__1__;
	public static String Build_OScript_Project__0__Has_OSpace_Conflict;
	public static String Build_OSpaces_Project__0__;
	public static String Build_OSpaces_Project__0__Module__1__;
	public static String Build_OSpaces_Project__0__OSpace__1__;
	public static String Build_OSpace__0__Project__1__;
	public static String Build_OScript_Adding_OSpace__0__;
	public static String Build_OScript_Compile__0__;
	public static String Build_OScript_Compile_Resource__0__;
	public static String Build_OScript_Reload_OSpace__0__;
	public static String Build_Start_OScript;
	public static String Build_Start_OScript__0__;
	public static String Build_Start_Weblingo_and_Support;
	public static String Build_OScript_Unable_To_Clean_Up;
	public static String Build_OScript_Unable_To_Find_Ospaces;
	public static String Build_OScript_Unable_To_Free_Type_Digest;
	public static String Build_OScript_Unable_To_Initialize_Type_Digest;
	public static String Build_Project__0__OSpace_Only;
	public static String Build_Project__0__OSpace__1__;
	public static String Build_Command_All_OSpaces_Failed;
	public static String Build_Command_OSpace_Failed;
	public static String Build_OScript_Source_Tree_Cannot_Be_Parsed__0__;
	public static String Build_Weblingo_Support_Full_Build;
	public static String Build_Weblingo_Support_Full_Build__0__;
	public static String Build_Weblingo_Support_Module_Build__0__;
	public static String Build_Weblingo_Support_Incremental_Build;
	public static String Build_Weblingo_Support_Incremental_Build__0__;
	public static String Build_Weblingo_Support__0__Success;
	public static String Build_Weblingo_Support_Xlate_Synched__0__;
	public static String Build_Weblingo_Support_Invalid_Project__0__;
	public static String Build_Weblingo_Support_Folder__0__No_Parent__1__;
	public static String Build_Weblingo_Support_Compile_Html_failed__0__;
	public static String Build_Weblingo_Support_Compile_empty;
	public static String Build_Weblingo_Support_No_Destination_For__0__;
	/**
	 * Formatted by BuildContext with the full path of a backup folder whose deletion failed, then
	 * logged together with the exception.
	 */
	public static String Build_BackupFolder_Failed_to_delete__0__;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Only static members are used, so no instance is needed.
	 */
	private Messages() {
	}
}
