/*
 * Holds the localized UI strings for the preference pages as public static fields. Eclipse NLS
 * fills these from a properties bundle when the class is first loaded. Each field is matched to
 * the bundle key that has exactly its name, so renaming a field means renaming the key too.
 */
package com.weldero.oclipse.ui.preferences;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
	/**
	 * Base name of the bundle: messages.properties in this package, with locale variants such as
	 * messages_fr.properties picked by the NLS lookup.
	 */
	private static final String BUNDLE_NAME = "com.weldero.oclipse.ui.preferences.messages";

	/**
	 * Private so the class is only used through its static fields.
	 */
	private Messages()
	{
		// Do not instantiate
	}

	/**
	 * Fields must stay public, static and non-final so NLS can assign them by reflection; a final
	 * field could not be filled.
	 */
	public static String preferences_OScriptWorkspace;
	public static String pref_oscript_loadVM;
	public static String pref_oscript_maxBackupRestorePoints;
	public static String pref_oscript_templateLocation;
	public static String pref_oscript_templateLocationTooltip;
	public static String pref_oscript_copySupportFiles;
	public static String pref_oscript_checkWebLingoEscapingLint;
	public static String pref_oscript_xlateSource;
	public static String pref_oscript_xlateSource_workspace;
	public static String pref_oscript_xlateSource_server;
	public static String pref_oscript_xlateSource_both;
	public static String pref_oscript_checkNonNlsStrings;

	/**
	 * Description and labels of the logging page; the two level labels and the size label head its
	 * combo and integer editors.
	 */
	public static String preferences_Logging;
	public static String pref_logging_consoleLogLevel;
	public static String pref_logging_fileLogLevel;
	public static String pref_logging_maxLogSize;

	public static String preferences_EditorDescription;
	public static String pref_editor_markOccurrences;
	public static String pref_editor_enableFolding;
	
	/**
	 * Keys for the auto-edit page; the enable, group and option fields label its check boxes and
	 * group titles.
	 */
	public static String preferences_AutoEdits;
	public static String pref_autoEdit_closeGroup;
	public static String pref_autoEdit_indentGroup;
	public static String pref_autoEdit_enable;
	public static String pref_autoEdit_closeStmts;
	public static String pref_autoEdit_closeParen;
	public static String pref_autoEdit_closeComments;
	public static String pref_autoEdit_closeQuotes;
	public static String pref_autoEdit_splitStrings;
	public static String pref_autoEdit_indentComments;
	public static String pref_autoEdit_indentCode;
	
	public static String preferences_syntaxColoringDescription;
	public static String pref_syntaxColoring_preview;
	public static String pref_syntaxColoring_color;
	public static String pref_syntaxColoring_bold;
	public static String pref_syntaxColoring_italic;
	
	/**
	 * Formatter labels, grouped in the order of the options: indentation, on/off tags, whitespace,
	 * lines and line endings, wrapping, blank lines, capitalization and comments.
	 */
	public static String preferences_formatterDescription;
	public static String preferences_formatterUseNew;
	public static String pref_formatterIndentation;
	public static String pref_formatterTabPolicy;
	public static String pref_formatterTabsOnly;
	public static String pref_formatterSpacesOnly;
	public static String pref_formatterTabWidth;
	public static String pref_formatterOnOffTags;
	public static String pref_formatterUseOnOffTags;
	public static String pref_formatterOnTag;
	public static String pref_formatterOffTag;
	public static String pref_formatterWhitespace;
	public static String pref_formatterInsertWS;
	public static String pref_formatterAfterCommas;
	public static String pref_formatterAtParentheses;
	public static String pref_formatterAtBraces;
	public static String pref_formatterAtBinOps;
	public static String pref_formatterBeforeUnOps;
	public static String pref_formatterLines;
	public static String pref_formatterLineEndings;
	public static String pref_formatterReplaceLineEndings;
	public static String pref_formatterUseLineEnding;
	public static String pref_formatterLineEndWindows;
	public static String pref_formatterLineEndUnix;
	public static String pref_formatterLineEndDocDefault;
	public static String pref_formatterLineWrapping;
	public static String pref_formatterTargetLineLength;
	public static String pref_formatterMaxNestingForLineSplit;
	public static String pref_formatterRemoveTrailingWS;
	public static String pref_formatterInsertBlankLines;
	public static String pref_formatterAtCtrlStmts;
	public static String pref_formatterAfterVarDecl;
	public static String pref_formatterCapitalization;
	public static String pref_formatterCapKeyword;
	public static String pref_formatterCapBuiltin;
	public static String pref_formatterCapBoolLiterals;
	public static String pref_formatterComments;
	public static String pref_formatterCommentsMultiLine;
	public static String pref_formatterCommentsAlignLines;
	public static String pref_formatterCommentsInsertAsterisks;
	
	public static String pref_oscriptTree_elements;
	public static String pref_oscriptTree_comments;
	public static String pref_oscriptTree_singleLineComments;
	public static String pref_oscriptTree_multiLineComments;
	public static String pref_oscriptTree_documentationComments;
	public static String pref_oscriptTree_oscript;
	public static String pref_oscriptTree_keywords;
	public static String pref_oscriptTree_builtinsAndTypes;
	public static String pref_oscriptTree_singleQuoteStrings;
	public static String pref_oscriptTree_doubleQuoteStrings;
	public static String pref_oscriptTree_longStrings;
	public static String pref_oscriptTree_hashQuotedNames;
	public static String pref_oscriptTree_preprocessor;
	public static String pref_oscriptTree_xlates;

	/**
	 * Runs when the class is initialized, so every field is set before any code first reads one. A
	 * field whose key is missing from the bundle does not get real text.
	 */
	static
	{
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
