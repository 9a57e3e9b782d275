/*
 * Holds the editor's localized strings in two forms. One is the static String fields, which NLS
 * fills from the messages properties bundle when the class loads. The other is a ResourceBundle
 * over the same base name, for code that builds keys at runtime, such as the action contributor's
 * label prefixes. Because both names point to the same bundle, one set of properties files serves
 * both kinds of lookup.
 */
package com.weldero.oclipse.ui.editor;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

public final class OScriptEditorMessages extends NLS {

	/**
	 * Base name given to NLS; it resolves to messages.properties in this package plus any locale
	 * variants.
	 */
	private static final String BUNDLE_NAME= "com.weldero.oclipse.ui.editor.messages";//$NON-NLS-1$

	/**
	 * Same base name as BUNDLE_NAME, so both lookups read one set of files.
	 */
	private static final String BUNDLE_FOR_KEYS= "com.weldero.oclipse.ui.editor.messages";//$NON-NLS-1$

	/**
	 * Loaded eagerly during class initialization. getBundle throws MissingResourceException if no
	 * matching properties file exists, and that makes the whole class fail to load.
	 */
	private static ResourceBundle fgBundleForConstructedKeys= ResourceBundle.getBundle(BUNDLE_FOR_KEYS);

	private OScriptEditorMessages() {}

	public static ResourceBundle getBundleForConstructedKeys() {
		return fgBundleForConstructedKeys;
	}

	//Initialization of bundle contents
	static {
		// NLS assigns each public static String field the property whose key matches the field
		// name. A field with no matching key is given a missing-message text instead of staying
		// null.
		NLS.initializeMessages(BUNDLE_NAME, OScriptEditorMessages.class);
	}
	
	// Actions
	public static String Editor_GotoMatchingBracket_label;
	public static String Editor_GotoMatchingKeyword_label;
	
	public static String SortFeatures_unableToValidateEditorState;

	//Override actions
	public static String OverrideFeaturesAction_unableToValidateEditorState;
	public static String OverrideFeaturesAction_invalidInsertionPoint;
	public static String OverrideFeaturesAction_notAnOScriptDocument;
	public static String OverrideFeaturesAction_noASTAvailable;
	public static String OverrideFeaturesAction_unableToParseDocument;
	
	// Occurrence marker hovers
	public static String Occurrences_write__0__;
	public static String Occurrences_read__0__;

	// Translate string error messages
	public static String XlateError_title;
	public static String XlateError_noVM;
	public static String XlateError_localProjectsNotLoaded;
	public static String XlateError_unexpectedNull;
	public static String XlateError_validateFailed;
	public static String XlateError_notInProject;
	public static String XlateError_failed;
	public static String XlateError_pathNotFound;
	public static String XlateError_notFoundTitle;
	public static String XlateError_notFoundBody;
	public static String XlateError_readOnlyTitle;
	public static String XlateError_readOnlyBody;

	// Translate string tool tip messages
	public static String Xlate_hitCount;
	public static String Xlate_nameExplanation;
	public static String Xlate_linkToPreferences;

	// Externalize string tool tip messages
	public static String ExternalizeToolTip_Was;
	public static String ExternalizeToolTip_NoFile;
	public static String ExternalizeToolTip_NoGroup__0__1__;
	public static String ExternalizeToolTip_NoKey__0__1__;
	public static String ExternalizeToolTip_Change__0__1__2__;
	public static String ExternalizeToolTip_NoInitial__0__1__;
	public static String ExternalizeToolTip_XlateInDoc__0__1__;
	public static String ExternalizeToolTip_StringInDoc__0__;

	// Externalize string strings
	public static String Externalize_Search;
	public static String Externalize_CheckBox;
	public static String Externalize_LineNo;
	public static String Externalize_File;
	public static String Externalize_Group;
	public static String Externalize_Key;
	public static String Externalize_Value;
	public static String Externalize_SelAll;
	public static String Externalize_UnselAll;
	public static String Externalize_Ignore;
	public static String Externalize_Xlate;
	public static String Externalize_Explanation;
	public static String Externalize_Include;
}
