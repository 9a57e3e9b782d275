/*
 * Produces viewer labels: script elements show their display path from getDisplayPath(false), and
 * every other element falls back to the inherited label text.
 */
package com.weldero.oclipse.ui.dialogs;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.ui.view.OScriptElementLabelProvider;

public class OSpaceObjectPathLabelProvider extends OScriptElementLabelProvider {

	public String getText(Object element) { 

		String display;

	    if (element instanceof IOScriptElement) { 
			display = ((IOScriptElement)element).getDisplayPath(false);

	    } else { 
	    	display = super.getText(element);
	    }

	    return display;
	}
}
