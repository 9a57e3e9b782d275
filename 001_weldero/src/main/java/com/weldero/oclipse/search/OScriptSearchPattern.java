package com.weldero.oclipse.search;

import java.util.regex.Pattern;

/**
 * A pattern for the OScript searching facility. A pattern created from a search expression in the search page represents everything about the user entry on the search control.
 * 
 * An OScriptSearchPattern is the source for a live query, it contains the search expression, the type of objects to search for/on, and the case sensitivity flag.
 */
public class OScriptSearchPattern {

	/** Target of search is an application global. **/
	public static final int APPLICATION_GLOBAL = 1;

	/** Target of search is an OSpace object. **/
	public static final int OSPACE_OBJECT = 2;

	/** Target of search is an OScript script. **/
	public static final int SCRIPT = 3;

	/** Target of search is feature name. **/
	public static final int FEATURE_NAME = 4;

	/** Target of search is a feature's value. **/
	public static final int FEATURE_VALUE = 5;

	/**
	 * These are assigned only in the constructor and have no setters, so a pattern does not change
	 * after construction.
	 */
	private String fSearchString;
	private Pattern fPattern;
	private int fType;
	private boolean fIsCaseSensitive;

	/**
	 * Constructor for new immutable Pattern objects.
	 * 
	 * @param searchString
	 *            The pattern to use in this search.
	 * @param type
	 *            The type of object be searched against.
	 * @param isCaseSensitive
	 *            Flag indicating whether or not the search is case sensitive. True = Case Sensitive
	 */
	public OScriptSearchPattern(String searchString, int type, boolean isCaseSensitive) {
		this.fType = type;
		this.fIsCaseSensitive = isCaseSensitive;
		this.fSearchString = searchString;

		// The regex is compiled once here and reused by every match test.
		this.fPattern = searchStringToPattern(searchString, isCaseSensitive);
	}

	/**
	 * Returns the supplied search string.
	 * 
	 * @return
	 */
	public String getSearchString() {
		return this.fSearchString;
	}

	/**
	 * Returns the generated regex pattern.
	 * 
	 * @return
	 */
	public Pattern getRegExPattern() {
		return this.fPattern;
	}

	/**
	 * Return the object type to be searched against.
	 * 
	 * @return
	 */
	public int getType() {
		return this.fType;
	}

	/**
	 * Returns the case sensitivity flag for the pattern.
	 * 
	 * @return
	 */
	public boolean isCaseSensitive() {
		return this.fIsCaseSensitive;
	}

	/**
	 * Generates the regex Pattern object from the supplied search string and case sensitive flag. This implementation supports only wild card matching ala file system operations.
	 * * will match any string including zerolength string. ? will match any single character.
	 * 
	 * @param searchString
	 * @param caseSensitive
	 * @return
	 */
	private Pattern searchStringToPattern(String searchString, boolean caseSensitive) {
		// Pattern.CASE_INSENSITIVE without UNICODE_CASE folds only US-ASCII letters.
		int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE;

		// The whole string is quoted with \Q...\E. Each wildcard closes the quote, inserts its
		// regex and reopens it. For example, "a*b?" becomes \Qa\E.*\Qb\E.\Q\E, where * matches any
		// run including an empty one and ? matches one character.
		searchString = searchString.replace("*", "\\E" + ".*" + "\\Q");
		searchString = searchString.replace("?", "\\E" + "." + "\\Q");

		return Pattern.compile("\\Q" + searchString + "\\E", flags);
	}
}
