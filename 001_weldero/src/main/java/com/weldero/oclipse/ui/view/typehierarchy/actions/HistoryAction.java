/*
 * One entry of the object hierarchy view's history list: it shows an element's name and, when run,
 * asks the view to return to that element through gotoHistoryEntry.
 */
package com.weldero.oclipse.ui.view.typehierarchy.actions;

import com.weldero.oclipse.Messages;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.ui.view.typehierarchy.ObjectHierarchyViewPart;

import java.text.MessageFormat;

import org.eclipse.jface.action.Action;

public class HistoryAction extends Action {

	private ObjectHierarchyViewPart fViewPart;

	private IOScriptElement fElement;

	public HistoryAction(ObjectHierarchyViewPart viewPart,
			IOScriptElement element) {
		fViewPart = viewPart;
		fElement = element;
		// The element must be non-null because its name is read here; that name fills the text
		// and, through the Open_0_in_Hierarchy pattern, both the description and the tooltip.
		String elementName = element.getName();
		setText(elementName);
		setDescription(MessageFormat.format(
				Messages.getString("Open_0_in_Hierarchy"), elementName)); //$NON-NLS-1$
		setToolTipText(MessageFormat.format(
				Messages.getString("Open_0_in_Hierarchy"), elementName)); //$NON-NLS-1$
	}

	@Override
	public void run() {
		fViewPart.gotoHistoryEntry(fElement);
	}
}
