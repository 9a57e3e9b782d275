/*
 * Defines the preference keys for the OScript editor plugin and fills in their default values in
 * the plugin's preference store. When the Eclipse runtime asks for defaults, the no-argument
 * initializeDefaultPreferences sets the general, logging, editor, auto-edit and formatting
 * defaults. It then picks a palette from OScriptTextStyleProvider's dark-theme check and hands the
 * colors to the theme overload, and finally sets the font styles, which are the same in every
 * theme. Only the default layer is written, so values a user has already saved keep priority over
 * these. getLogLevels and getFormattingPreferenceKeys are static helpers that hand out the logging
 * choices and the formatting key set.
 */
package com.weldero.oclipse.ui.preferences;

import com.weldero.hlogger.IHLogger.LogLevel;
import com.weldero.oclipse.OclipseConstants;
import com.weldero.oclipse.OclipsePlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Subclassing AbstractPreferenceInitializer lets the runtime call initializeDefaultPreferences()
 * before defaults are read; the public overload taking a theme id can also be called directly to
 * write only the color defaults.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

    /**
     * Syntax keys are one of these prefixes plus a token. PREF_EDITOR_SYNTAX_PREFIX_COLOR +
     * ".keyword" gives "com.weldero.cside.preferences.editor.syntax.color.keyword". Each color
     * key has a style key with the same token.
     */
    public static final String PREF_EDITOR_SYNTAX_PREFIX_COLOR = "com.weldero.cside.preferences.editor.syntax.color";
    /**
     * Style values are ints built from SWT font style constants such as SWT.NORMAL and SWT.BOLD,
     * while color values under the other prefix are "r,g,b" strings.
     */
    public static final String PREF_EDITOR_SYNTAX_PREFIX_STYLE = "com.weldero.cside.preferences.editor.syntax.style";

    /**
     * Each token below has a color key and a style key. A new token needs a color default in both
     * branches of the theme overload and a style default in the no-argument initializer, or its
     * key falls back to the store's built-in empty or zero value.
     */
    public static final String PREF_EDITOR_SYNTAX_COLOR_SINGLE_LINE_COMMENT = PREF_EDITOR_SYNTAX_PREFIX_COLOR + ".singlelinecomment";
    public static final String PREF_EDITOR_SYNTAX_STYLE_SINGLE_LINE_COMMENT = PREF_EDITOR_SYNTAX_PREFIX_STYLE + ".singlelinecomment";
    public static final String PREF_EDITOR_SYNTAX_COLOR_MULTI_LINE_COMMENT = PREF_EDITOR_SYNTAX_PREFIX_COLOR + ".multilinecomment";
    public static final String PREF_EDITOR_SYNTAX_STYLE_MULTI_LINE_COMMENT = PREF_EDITOR_SYNTAX_PREFIX_STYLE + ".multilinecomment";
    public static final String PREF_EDITOR_SYNTAX_COLOR_DOCUMENTATION_COMMENT = PREF_EDITOR_SYNTAX_PREFIX_COLOR + ".doccomment";
    public static final String PREF_EDITOR_SYNTAX_STYLE_DOCUMENTATION_COMMENT = PREF_EDITOR_SYNTAX_PREFIX_STYLE + ".doccomment";
    public static final String PREF_EDITOR_SYNTAX_COLOR_PREPROCESSOR = PREF_EDITOR_SYNTAX_PREFIX_COLOR + ".preprocessor";
    public static final String PREF_EDITOR_SYNTAX_STYLE_PREPROCESSOR = PREF_EDITOR_SYNTAX_PREFIX_STYLE + ".preprocessor";
    public static final String PREF_EDITOR_SYNTAX_COLOR_KEYWORD = PREF_EDITOR_SYNTAX_PREFIX_COLOR + ".keyword";
    public static final String PREF_EDITOR_SYNTAX_STYLE_KEYWORD = PREF_EDITOR_SYNTAX_PREFIX_STYLE + ".keyword";
    public static final String PREF_EDITOR_SYNTAX_COLOR_BUILTIN_OR_TYPE = PREF_EDITOR_SYNTAX_PREFIX_COLOR + ".builtinOrType";
    public static final String PREF_EDITOR_SYNTAX_STYLE_BUILTIN_OR_TYPE = PREF_EDITOR_SYNTAX_PREFIX_STYLE + ".builtinOrType";
    public static final String PREF_EDITOR_SYNTAX_COLOR_SINGLE_QUOTED_STRING = PREF_EDITOR_SYNTAX_PREFIX_COLOR + ".singlequotestring";
    public static final String PREF_EDITOR_SYNTAX_STYLE_SINGLE_QUOTED_STRING = PREF_EDITOR_SYNTAX_PREFIX_STYLE + ".singlequotestring";
    public static final String PREF_EDITOR_SYNTAX_COLOR_DOUBLE_QUOTED_STRING = PREF_EDITOR_SYNTAX_PREFIX_COLOR + ".doublequotestring";
    public static final String PREF_EDITOR_SYNTAX_STYLE_DOUBLE_QUOTED_STRING = PREF_EDITOR_SYNTAX_PREFIX_STYLE + ".doublequotestring";
    public static final String PREF_EDITOR_SYNTAX_COLOR_LONG_STRING = PREF_EDITOR_SYNTAX_PREFIX_COLOR + ".longstring";
    public static final String PREF_EDITOR_SYNTAX_STYLE_LONG_STRING = PREF_EDITOR_SYNTAX_PREFIX_STYLE + ".longstring";
    public static final String PREF_EDITOR_SYNTAX_COLOR_HASH_QUOTE_NAME = PREF_EDITOR_SYNTAX_PREFIX_COLOR + ".hashquotedname";
    public static final String PREF_EDITOR_SYNTAX_STYLE_HASH_QUOTE_NAME = PREF_EDITOR_SYNTAX_PREFIX_STYLE + ".hashquotedname";
    public static final String PREF_EDITOR_SYNTAX_COLOR_XLATE = PREF_EDITOR_SYNTAX_PREFIX_COLOR + ".xlate";
    public static final String PREF_EDITOR_SYNTAX_STYLE_XLATE = PREF_EDITOR_SYNTAX_PREFIX_STYLE + ".xlate";

    /**
     * These keys use a separate "oscript.pref" namespace. PREF_XLATE_SOURCE and
     * PREF_CHECK_NON_NLS_STRINGS get no default in this class, so reads of them get the store's
     * own fallback.
     */
    public static final String PREF_LOAD_VM_ON_STARTUP = "oscript.pref.loadvmonstartup"; //$NON-NLS-1$
    public static final String PREF_MAX_BACKUP_RESTORE_POINTS = "oscript.pref.maxbackuprestorepoints"; //$NON-NLS-1$
    public static final String PREF_MARK_OCCURRENCES = "oscript.pref.markoccurrences"; //$NON-NLS-1$
    public static final String PREF_CODE_FOLDING = "oscript.pref.codefolding"; //$NON-NLS-1$
    public static final String PREF_TEMPLATE_FOLDER = "oscript.pref.templatefolder"; //$NON-NLS-1$
    public static final String PREF_FULL_BUILD_SUPPORT = "oscript.pref.fullbuildsupport"; //$NON-NLS-1$
    public static final String PREF_CHECKER_WEBLINGO_ESCAPING = "oscript.pref.checker.weblingoescaping"; //$NON-NLS-1$
    public static final String PREF_XLATE_SOURCE = "oscript.pref.xlate.source"; //$NON-NLS-1$
    public static final String PREF_CHECK_NON_NLS_STRINGS = "oscript.pref.xlate.checkNonNlsStrings"; //$NON-NLS-1$

    // Editor related
    public static final String PREF_AUTO_EDIT_ENABLE = "com.weldero.cside.pref.autoedit.enable"; //$NON-NLS-1$
    /**
     * The store persists these literal strings, so editing any of them loses values users already
     * saved under the old key.
     */
    public static final String PREF_AUTO_EDIT_CLOSE_QUOTES = "com.weldero.cside.pref.autoedit.closequotes"; //$NON-NLS-1$
    public static final String PREF_AUTO_EDIT_SPLIT_STRINGS = "com.weldero.cside.pref.autoedit.splitstrings"; //$NON-NLS-1$
    public static final String PREF_AUTO_EDIT_CLOSE_PAREN = "com.weldero.cside.pref.autoedit.closeparentheses"; //$NON-NLS-1$
    public static final String PREF_AUTO_EDIT_CLOSE_STMTS = "com.weldero.cside.pref.autoedit.closestmts"; //$NON-NLS-1$
    public static final String PREF_AUTO_EDIT_CLOSE_COMMENTS = "com.weldero.cside.pref.autoedit.closecomments"; //$NON-NLS-1$

    /**
     * Indentation keys default to true along with the rest of the auto-edit group.
     */
    public static final String PREF_AUTO_EDIT_INDENT = "com.weldero.cside.pref.autoedit.indent"; //$NON-NLS-1$
    public static final String PREF_AUTO_EDIT_COMMENT_INDENT = "com.weldero.cside.pref.autoedit.commentindent"; //$NON-NLS-1$

    // Formatting related
    public static final String PREF_FORMAT_USE_NEW_FORMATTER = "com.weldero.cside.pref.format.useNewFormatter"; //$NON-NLS-1$
    public static final String PREF_FORMAT_USE_TABS = "com.weldero.cside.pref.format.useTabs"; //$NON-NLS-1$
    public static final String PREF_FORMAT_TAB_WIDTH = "com.weldero.cside.pref.format.tabWidth"; //$NON-NLS-1$
    public static final String PREF_FORMAT_INSERT_SPACE_AFTER_COMMA = "com.weldero.cside.pref.format.insertSpaceAfterComma"; //$NON-NLS-1$
    public static final String PREF_FORMAT_INSERT_SPACE_AT_PARENTHESES = "com.weldero.cside.pref.format.insertSpaceAtParentheses"; //$NON-NLS-1$
    public static final String PREF_FORMAT_INSERT_SPACE_AT_BRACES = "com.weldero.cside.pref.format.insertSpaceAtBraces"; //$NON-NLS-1$
    public static final String PREF_FORMAT_INSERT_SPACE_AT_BINARY_OPS = "com.weldero.cside.pref.format.insertSpaceAtBinaryOps"; //$NON-NLS-1$
    public static final String PREF_FORMAT_INSERT_SPACE_BEFORE_UNARY_OP = "com.weldero.cside.pref.format.insertSpaceBeforeUnaryOp"; //$NON-NLS-1$
    public static final String PREF_FORMAT_REPLACE_LINE_DELIMITERS = "com.weldero.cside.pref.format.replaceLineDelimiters"; //$NON-NLS-1$
    public static final String PREF_FORMAT_LINE_ENDING = "com.weldero.cside.pref.format.lineEnding"; //$NON-NLS-1$
    public static final String PREF_FORMAT_TARGET_LINE_LENGTH = "com.weldero.cside.pref.format.targetLineLength"; //$NON-NLS-1$
    public static final String PREF_FORMAT_MAX_NESTING_FOR_SPLIT = "com.weldero.cside.pref.format.maxNestingForSplit"; //$NON-NLS-1$
    public static final String PREF_FORMAT_REMOVE_TRAILING_WHITESPACE = "com.weldero.cside.pref.format.removeTrainlingWhitespace"; //$NON-NLS-1$
    public static final String PREF_FORMAT_INSERT_BLANK_LINES_AT_CTRL_STMTS = "com.weldero.cside.pref.format.insertBlankLinesAtCtrlStmts"; //$NON-NLS-1$
    public static final String PREF_FORMAT_INSERT_BLANK_LINES_AFTER_VAR_DECL = "com.weldero.cside.pref.format.insertBlankLineAfterVarDecl"; //$NON-NLS-1$
    public static final String PREF_FORMAT_MAKE_KEYWORDS_LOWER = "com.weldero.cside.pref.format.makeKeywordsLowerCase"; //$NON-NLS-1$
    public static final String PREF_FORMAT_FIX_BUILTIN_CAPITALIZATION = "com.weldero.cside.pref.format.fixBuiltinCapitaliztaiton"; //$NON-NLS-1$
    public static final String PREF_FORMAT_MAKE_BOOLEAN_LITERALS_UPPER = "com.weldero.cside.pref.format.makeBooleanLiteralsUpperCase"; //$NON-NLS-1$
    public static final String PREF_FORMAT_COMMENT_ALIGN = "com.weldero.cside.pref.format.alignComments"; //$NON-NLS-1$
    public static final String PREF_FORMAT_COMMENT_INSERT_ASTERISK = "com.weldero.cside.pref.format.insertAsterisks"; //$NON-NLS-1$
    public static final String PREF_FORMAT_USE_ON_OFF_TAGS = "com.weldero.cside.pref.format.useOnOffTags"; //$NON-NLS-1$
    public static final String PREF_FORMAT_ON_TAG = "com.weldero.cside.pref.format.onTag"; //$NON-NLS-1$
    public static final String PREF_FORMAT_OFF_TAG = "com.weldero.cside.pref.format.offTag"; //$NON-NLS-1$

    // CSide Logging related
    public static final String PREF_CSIDE_CONSOLE_LOG_LEVEL = "cside.pref.loglevel.console"; //$NON-NLS-1$
    public static final String PREF_CSIDE_FILE_LOG_LEVEL = "cside.pref.loglevel.file"; //$NON-NLS-1$
    public static final String PREF_CSIDE_FILE_LOG_SIZE = "cside.pref.loglevel.maxsize"; //$NON-NLS-1$

    /**
     * Builds one row per LogLevel in declaration order, each row holding a label and a value that
     * are both the enum name, so INFO becomes {"INFO","INFO"}. Because the value is name(), it
     * matches the strings the logging defaults store.
     */
    public static String[][] getLogLevels() {
        // Sizing from values().length means a constant added to LogLevel gets a row with no change
        // here; i tracks the next row to fill.
        String[][] logLevels = new String[LogLevel.values().length][2];
        int i = 0;
        for (LogLevel level : LogLevel.values()) {
            // Chained assignment writes the same name into column 1 and then column 0.
            logLevels[i][0] = logLevels[i][1] = level.name();
            i++;
        }
        return logLevels;
    }

    /**
     * Returns a new array on each call, so a caller can change its copy freely. It lists all 23
     * PREF_FORMAT_* keys in declaration order.
     */
    public static String[] getFormattingPreferenceKeys() {
        return new String[] { PREF_FORMAT_USE_NEW_FORMATTER, PREF_FORMAT_USE_TABS, PREF_FORMAT_TAB_WIDTH,
                PREF_FORMAT_INSERT_SPACE_AFTER_COMMA, PREF_FORMAT_INSERT_SPACE_AT_PARENTHESES,
                PREF_FORMAT_INSERT_SPACE_AT_BRACES, PREF_FORMAT_INSERT_SPACE_AT_BINARY_OPS,
                PREF_FORMAT_INSERT_SPACE_BEFORE_UNARY_OP, PREF_FORMAT_REPLACE_LINE_DELIMITERS, PREF_FORMAT_LINE_ENDING,
                PREF_FORMAT_TARGET_LINE_LENGTH, PREF_FORMAT_MAX_NESTING_FOR_SPLIT, PREF_FORMAT_REMOVE_TRAILING_WHITESPACE,
                PREF_FORMAT_INSERT_BLANK_LINES_AT_CTRL_STMTS, PREF_FORMAT_INSERT_BLANK_LINES_AFTER_VAR_DECL,
                PREF_FORMAT_MAKE_KEYWORDS_LOWER, PREF_FORMAT_FIX_BUILTIN_CAPITALIZATION, PREF_FORMAT_MAKE_BOOLEAN_LITERALS_UPPER,
                PREF_FORMAT_COMMENT_ALIGN, PREF_FORMAT_COMMENT_INSERT_ASTERISK, PREF_FORMAT_USE_ON_OFF_TAGS,
                PREF_FORMAT_ON_TAG, PREF_FORMAT_OFF_TAG };
    }

    /**
     * Writes defaults in three groups: the plain values, the theme colors, then the
     * theme-independent styles. The colors and styles use disjoint keys, so swapping the last two
     * groups would change nothing.
     */
    @Override
    public void initializeDefaultPreferences() {
        // The plugin singleton's store is the same one the theme overload writes to, so the colors
        // and styles land side by side.
        IPreferenceStore store = OclipsePlugin.getDefault().getPreferenceStore();
        store.setDefault(PREF_LOAD_VM_ON_STARTUP, true);
        // An int default, so readers should use getInt; getString would give "3".
        store.setDefault(PREF_MAX_BACKUP_RESTORE_POINTS, 3);
        store.setDefault(PREF_TEMPLATE_FOLDER, ""); //$NON-NLS-1$
        store.setDefault(PREF_FULL_BUILD_SUPPORT, true);
        store.setDefault(PREF_CHECKER_WEBLINGO_ESCAPING, false);

        // CSide Logging related
        store.setDefault(PREF_CSIDE_CONSOLE_LOG_LEVEL, LogLevel.INFO.name());
        // Levels are stored as enum names, so the console default is "INFO" and the file default
        // is "DEBUG", and each matches a row from getLogLevels.
        store.setDefault(PREF_CSIDE_FILE_LOG_LEVEL, LogLevel.DEBUG.name());
        // The file size limit comes from OclipseConstants rather than a literal here.
        store.setDefault(PREF_CSIDE_FILE_LOG_SIZE, OclipseConstants.PREF_CSIDE_DEFAULT_FILE_LOG_MAX);

        // Editor related
        store.setDefault(PREF_MARK_OCCURRENCES, true);
        // Code folding and mark occurrences both default to on.
        store.setDefault(PREF_CODE_FOLDING, true);

        store.setDefault(PREF_AUTO_EDIT_ENABLE, true);
        store.setDefault(PREF_AUTO_EDIT_CLOSE_COMMENTS, true);
        store.setDefault(PREF_AUTO_EDIT_CLOSE_PAREN, true);
        store.setDefault(PREF_AUTO_EDIT_CLOSE_QUOTES, true);
        store.setDefault(PREF_AUTO_EDIT_CLOSE_STMTS, true);
        store.setDefault(PREF_AUTO_EDIT_COMMENT_INDENT, true);
        store.setDefault(PREF_AUTO_EDIT_INDENT, true);
        store.setDefault(PREF_AUTO_EDIT_SPLIT_STRINGS, true);

        // Formatting related
        store.setDefault(PREF_FORMAT_USE_NEW_FORMATTER, true);
        store.setDefault(PREF_FORMAT_USE_TABS, true);
        // With tabs on by default, the width of 4 is the number of columns a tab counts for.
        store.setDefault(PREF_FORMAT_TAB_WIDTH, 4);
        store.setDefault(PREF_FORMAT_INSERT_SPACE_AFTER_COMMA, true);
        store.setDefault(PREF_FORMAT_INSERT_SPACE_AT_PARENTHESES, true);
        store.setDefault(PREF_FORMAT_INSERT_SPACE_AT_BRACES, true);
        store.setDefault(PREF_FORMAT_INSERT_SPACE_AT_BINARY_OPS, true);
        store.setDefault(PREF_FORMAT_INSERT_SPACE_BEFORE_UNARY_OP, true);
        store.setDefault(PREF_FORMAT_REPLACE_LINE_DELIMITERS, true);
        // This line ending default is a plain string, so code that reads it has to compare against
        // this exact text.
        store.setDefault(PREF_FORMAT_LINE_ENDING, "Document Default"); //$NON-NLS-1$
        // The target line length is 120 columns, and splitting is allowed to a nesting depth of 2.
        store.setDefault(PREF_FORMAT_TARGET_LINE_LENGTH, 120);
        store.setDefault(PREF_FORMAT_MAX_NESTING_FOR_SPLIT, 2);
        store.setDefault(PREF_FORMAT_REMOVE_TRAILING_WHITESPACE, true);
        store.setDefault(PREF_FORMAT_INSERT_BLANK_LINES_AT_CTRL_STMTS, true);
        store.setDefault(PREF_FORMAT_INSERT_BLANK_LINES_AFTER_VAR_DECL, true);
        store.setDefault(PREF_FORMAT_MAKE_KEYWORDS_LOWER, true);
        store.setDefault(PREF_FORMAT_FIX_BUILTIN_CAPITALIZATION, true);
        store.setDefault(PREF_FORMAT_MAKE_BOOLEAN_LITERALS_UPPER, true);
        store.setDefault(PREF_FORMAT_COMMENT_ALIGN, true);
        store.setDefault(PREF_FORMAT_COMMENT_INSERT_ASTERISK, true);
        // The tag strings below still get defaults while the flag starts false, so turning the
        // flag on takes effect with "@format:on" and "@format:off" without the user entering tags.
        store.setDefault(PREF_FORMAT_USE_ON_OFF_TAGS, false);
        store.setDefault(PREF_FORMAT_ON_TAG, "@format:on"); //$NON-NLS-1$
        store.setDefault(PREF_FORMAT_OFF_TAG, "@format:off"); //$NON-NLS-1$

        // Based on current theme/colors
        if (OScriptTextStyleProvider.getInstance().isDarkTheme()) {
            // Passes the e4 dark theme id, which is the only value the overload tests for; this
            // selects the dark palette.
            initializeDefaultPreferences("org.eclipse.e4.ui.css.theme.e4_dark");
        } else {
            // "light" is just a label; the overload treats every id other than the dark one, null
            // included, as light.
            initializeDefaultPreferences("light");
        }

        // These don't depend on the theme
        store.setDefault(PREF_EDITOR_SYNTAX_STYLE_SINGLE_LINE_COMMENT, SWT.NORMAL);
        // All eleven syntax tokens get a style default here, and every one is SWT.NORMAL except
        // the keyword.
        store.setDefault(PREF_EDITOR_SYNTAX_STYLE_MULTI_LINE_COMMENT, SWT.NORMAL);
        store.setDefault(PREF_EDITOR_SYNTAX_STYLE_DOCUMENTATION_COMMENT, SWT.NORMAL);
        store.setDefault(PREF_EDITOR_SYNTAX_STYLE_SINGLE_QUOTED_STRING, SWT.NORMAL);
        store.setDefault(PREF_EDITOR_SYNTAX_STYLE_DOUBLE_QUOTED_STRING, SWT.NORMAL);
        store.setDefault(PREF_EDITOR_SYNTAX_STYLE_LONG_STRING, SWT.NORMAL);
        store.setDefault(PREF_EDITOR_SYNTAX_STYLE_HASH_QUOTE_NAME, SWT.NORMAL);
        store.setDefault(PREF_EDITOR_SYNTAX_STYLE_PREPROCESSOR, SWT.NORMAL);
        // Keywords are the only token drawn bold by default, whichever theme is active.
        store.setDefault(PREF_EDITOR_SYNTAX_STYLE_KEYWORD, SWT.BOLD);
        store.setDefault(PREF_EDITOR_SYNTAX_STYLE_BUILTIN_OR_TYPE, SWT.NORMAL);
        store.setDefault(PREF_EDITOR_SYNTAX_STYLE_XLATE, SWT.NORMAL);
    }

    /**
     * Writes color defaults for all eleven syntax tokens into the plugin store, plus two
     * occurrence-highlight colors into the text editors' store. setDefault replaces an earlier
     * default, so a second call with another theme swaps the palette without touching colors the
     * user has set.
     */
    public void initializeDefaultPreferences(String theme) {
        IPreferenceStore store = OclipsePlugin.getDefault().getPreferenceStore();
        // The ScopedPreferenceStore targets the "org.eclipse.ui.editors" node, so these occurrence
        // colors are stored as that node's defaults rather than in this plugin's store. A new
        // store object is created on each call.
        IPreferenceStore editorPrefs = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.eclipse.ui.editors");

        // Putting the constant first makes a null theme fall through to the light branch without
        // an exception.
        if ("org.eclipse.e4.ui.css.theme.e4_dark".equals(theme)) {
            // Colors are comma-separated red, green and blue components from 0 to 255, the RGB
            // form that JFace's PreferenceConverter reads.
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_SINGLE_LINE_COMMENT, "128,128,128");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_MULTI_LINE_COMMENT, "128,128,128");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_DOCUMENTATION_COMMENT, "128,128,128");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_SINGLE_QUOTED_STRING, "23,198,163");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_DOUBLE_QUOTED_STRING, "23,198,163");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_LONG_STRING, "255,108,182");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_HASH_QUOTE_NAME, "125,125,0");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_PREPROCESSOR, "200,200,200");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_KEYWORD, "204,120,50");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_BUILTIN_OR_TYPE, "18,144,195");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_XLATE, "125,125,0");

            // In the dark palette, plain and write occurrences share one highlight color.
            editorPrefs.setDefault("com.weldero.cside.occurrenceIndicationColor", "27,98,145");
            editorPrefs.setDefault("com.weldero.cside.writeOccurrenceIndicationColor", "27,98,145");

        } else { // light
            // The hash-quoted name, xlate and builtin/type colors are identical to the dark
            // palette; only the other tokens change with the theme.
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_SINGLE_LINE_COMMENT, "63,127,95");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_MULTI_LINE_COMMENT, "63,127,95");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_DOCUMENTATION_COMMENT, "127,159,191");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_SINGLE_QUOTED_STRING, "42,0,255");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_DOUBLE_QUOTED_STRING, "42,0,255");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_LONG_STRING, "255,0,128");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_HASH_QUOTE_NAME, "125,125,0");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_PREPROCESSOR, "100,100,100");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_KEYWORD, "127,0,116");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_BUILTIN_OR_TYPE, "18,144,195");
            store.setDefault(PREF_EDITOR_SYNTAX_COLOR_XLATE, "125,125,0");

            // The light occurrence colors go to the same editors' store keys as in the dark
            // branch, so exactly one palette's values are the defaults after each call.
            editorPrefs.setDefault("com.weldero.cside.occurrenceIndicationColor", "212,212,212");
            editorPrefs.setDefault("com.weldero.cside.writeOccurrenceIndicationColor", "240, 216, 168");
        }
    }
}
