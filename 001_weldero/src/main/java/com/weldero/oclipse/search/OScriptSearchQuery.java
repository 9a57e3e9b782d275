package com.weldero.oclipse.search;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

/**
 * This class is responsible for performing the search.
 */
@SuppressWarnings("restriction")
public class OScriptSearchQuery implements ISearchQuery {

	private OScriptSearchPattern fPattern;
	private OScriptSearchScope fScope;
	private OScriptSearchResult fResult;

	/**
	 * Constructor for OScript search query.
	 * 
	 * @param pattern
	 *            - the search pattern.
	 * @param scope
	 *            - The scope of the search.
	 */
	public OScriptSearchQuery(OScriptSearchPattern pattern, OScriptSearchScope scope) {
		this.fPattern = pattern;
		this.fScope = scope;
		// The result refers back to this query and is created once, so every run, including a
		// rerun, reports into the same result object.
		this.fResult = new OScriptSearchResult(this);
	}

	/**
	 * Returns whether the search can be re-run.
	 */
	@Override
	public boolean canRerun() {
		return true;
	}

	/**
	 * Returns whether the search can run on a background thread.
	 */
	@Override
	public boolean canRunInBackground() {
		// Returning true lets the page pass this query to NewSearchUI.runQueryInBackground.
		return true;
	}

	/**
	 * Returns the label of the search.
	 */
	@Override
	public String getLabel() {
		return "OScript Search";
	}

	/**
	 * Returns the search result to render search results for this query.
	 */
	@Override
	public ISearchResult getSearchResult() {
		return fResult;
	}

	/**
	 * Return the pattern used by the query.
	 * 
	 * @return
	 */
	public OScriptSearchPattern getSearchPattern() {
		return this.fPattern;
	}

	/**
	 * Return the scope used by the query.
	 * 
	 * @return
	 */
	public OScriptSearchScope getSearchScope() {
		return this.fScope;
	}

	/**
	 * Runs the search. The actual search is performed within the search engine, results are returned through the search requestor.
	 */
	@Override
	public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		// The engine searches synchronously and reports each match through the requestor into
		// fResult. OK is returned whatever the match count. Exceptions from the engine propagate.
		OScriptSearchEngine.getInstance().search(fPattern, fScope, new OScriptSearchRequestor(fResult), monitor);
		return Status.OK_STATUS;
	}
}
