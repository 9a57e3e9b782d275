/*
 * Action bound to one object hierarchy view, whose label, description and tooltip come from the
 * Messages bundle under the same keys FocusOnSelectionAction uses, so both entries read alike.
 */
package com.weldero.oclipse.ui.view.typehierarchy.actions;

import com.weldero.oclipse.Messages;
import com.weldero.oclipse.ui.view.typehierarchy.ObjectHierarchyViewPart;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class FocusOnObjectAction extends Action {

	/**
	 * Set once in the constructor and dereferenced by run, so the part passed in must not be null.
	 */
	private ObjectHierarchyViewPart fViewPart;

	public FocusOnObjectAction(ObjectHierarchyViewPart part) {
		super(Messages.getString("Foc_us_On___")); //$NON-NLS-1$
		setDescription(Messages
				.getString("Focus_the_Object_Hierarchy_on_a_New_Object")); //$NON-NLS-1$
		setToolTipText(Messages
				.getString("Focus_the_Object_Hierarchy_on_a_new_object")); //$NON-NLS-1$
		fViewPart = part;
	}

	@Override
	public void run() {
		Shell parent = fViewPart.getSite().getShell();
		MessageDialog.openError(parent,
				"Open Object",
				"There's no Open Object dialog implemented yet..");
	}
}
