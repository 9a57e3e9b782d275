package com.weldero.oclipse.search;

import org.eclipse.search.ui.text.Match;

/**
 * The search requestor is responsible for collecting reporting results from the search operation, delivering those results to the result object, and ensuring that the results are
 * updated.
 */
@SuppressWarnings("restriction")
public class OScriptSearchRequestor {

	private OScriptSearchResult fResult;

	/**
	 * Constructor for search requestor.
	 * 
	 * @param result
	 */
	public OScriptSearchRequestor(OScriptSearchResult result) {
		this.fResult = result;
	}

	/**
	 * Begin searching.
	 */
	public void beginReporting() {
		// empty implementation
	}

	/**
	 * End searching.
	 */
	public void endReporting() {
		// empty implementation
	}

	/**
	 * Register a match with the result object.
	 * 
	 * @param match
	 */
	public void acceptSearchMatch(Match match) {
		// Each match goes straight to the result. beginReporting and endReporting do nothing.
		this.fResult.addMatch(match);
	}
}
