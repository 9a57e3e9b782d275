/*
 * Supplies the formatting context with the preference keys to track and with the value type of
 * each key. getPreferenceKeys takes its list from PreferenceInitializer, while the three type
 * checks test a key against fixed key strings. A key added to that list must also be added to the
 * matching check, or it is classed as no type at all.
 */
package com.weldero.oclipse.ui.editor.formatter;

import com.weldero.oclipse.ui.preferences.PreferenceInitializer;

import org.eclipse.jface.text.formatter.FormattingContext;

/**
 * Provide a list of preference keys to track for formatter updates.
 * This needs to be more than a passthrough to PreferenceInitializer,
 * which can hold keys not available for common use in the preference
 * dialog.
 */
public class OScriptFormattingContext extends FormattingContext {

	/**
	 * The array is passed through as PreferenceInitializer returns it and is not filtered against
	 * the type checks below.
	 */
	@Override
	public String[] getPreferenceKeys() {
		return PreferenceInitializer.getFormattingPreferenceKeys();
	}

	/**
	 * Each check is an exact, case-sensitive match. A null key throws NullPointerException from
	 * key.equals, and any unlisted key returns false, including the integer and string keys below.
	 */
	@Override
	public boolean isBooleanPreference(String key) {
		if (key.equals("com.weldero.cside.pref.format.alignComments")) return true;
		if (key.equals("com.weldero.cside.pref.format.useTabs")) return true;
		if (key.equals("com.weldero.cside.pref.format.insertSpaceAfterComma")) return true;
		if (key.equals("com.weldero.cside.pref.format.insertSpaceAtParentheses")) return true;
		if (key.equals("com.weldero.cside.pref.format.insertSpaceAtBraces")) return true;
		if (key.equals("com.weldero.cside.pref.format.insertSpaceAtBinaryOps")) return true;
		if (key.equals("com.weldero.cside.pref.format.insertSpaceBeforeUnaryOp")) return true;
		if (key.equals("com.weldero.cside.pref.format.replaceLineDelimiters")) return true;
		if (key.equals("com.weldero.cside.pref.format.removeTrainlingWhitespace")) return true;
		if (key.equals("com.weldero.cside.pref.format.insertBlankLinesAtCtrlStmts")) return true;
		if (key.equals("com.weldero.cside.pref.format.insertBlankLineAfterVarDecl")) return true;
		if (key.equals("com.weldero.cside.pref.format.makeKeywordsLowerCase")) return true;
		if (key.equals("com.weldero.cside.pref.format.fixBuiltinCapitaliztaiton")) return true;
		if (key.equals("com.weldero.cside.pref.format.makeBooleanLiteralsUpperCase")) return true;
		if (key.equals("com.weldero.cside.pref.format.alignComments")) return true;
		if (key.equals("com.weldero.cside.pref.format.insertAsterisks")) return true;
		if (key.equals("com.weldero.cside.pref.format.useOnOffTags")) return true;
		return false;
	}

	/**
	 * Only the tab width, target line length and split nesting keys count as integers.
	 */
	@Override
	public boolean isIntegerPreference(String key) {
		if (key.equals("com.weldero.cside.pref.format.tabWidth")) return true;
		if (key.equals("com.weldero.cside.pref.format.targetLineLength")) return true;
		if (key.equals("com.weldero.cside.pref.format.maxNestingForSplit")) return true;
		return false;
	}

	@Override
	public boolean isStringPreference(String key) {
		// A key named in none of the three checks returns false from all of them.
		if (key.equals("com.weldero.cside.pref.format.lineEnding")) return true;
		if (key.equals("com.weldero.cside.pref.format.onTag")) return true;
		if (key.equals("com.weldero.cside.pref.format.offTag")) return true;
		return false;
	}
}
