/*
 * Builds the label text for entries on the search result page. Each label takes the element's own
 * label from the superclass, then the parent's display path, and adds a match count taken from the
 * page's current search result.
 */
package com.weldero.oclipse.search;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.ModelInformationUnavailableExeption;
import com.weldero.oclipse.ui.view.OScriptElementLabelProvider;

/**
 * Provides search result labels.
 *
 */
public class OScriptSearchLabelProvider extends OScriptElementLabelProvider {

    /**
     * Link back to the view part.
     */
    private OScriptSearchResultPage fPage;

    /**
     * Constructor
     * 
     * @param aPage
     */
    public OScriptSearchLabelProvider(OScriptSearchResultPage aPage) {
        super();
        fPage = aPage;
    }
    
    public String getText(Object aElement) {
    	String display = "";
		OScriptSearchResult result = (OScriptSearchResult) fPage.getInput();
		// Assumes the page input is an OScriptSearchResult, because the cast fails otherwise.
		int cnt = result.getMatchCount(aElement);
		
		if (aElement instanceof IOScriptElement) {
			try {
				// With 3 matches the label reads "Foo - parent path (3 matches)", while with 1 or
				// 0 matches the count is left out.
				if (cnt > 1) {
					display = String.format("%s - %s (%d matches)", 
											super.getText(aElement), 
											((IOScriptElement) aElement).getParent().getDisplayPath(false),
											cnt);
				}
				else {
					display = String.format("%s - %s", 
											super.getText(aElement), 
											((IOScriptElement) aElement).getParent().getDisplayPath(false));
				}
			} catch (ModelInformationUnavailableExeption exc) {
				
			}
		} 
    	// Stays empty for anything that is not an IOScriptElement, and also when model information
    	// is unavailable.
    	return display;
    }
    
}
