/*
 * Toggle that tells an object hierarchy view to show qualified or simple object names, forwarding
 * its checked state to showQualifiedTypeNames under a busy cursor.
 */
package com.weldero.oclipse.ui.view.typehierarchy.actions;

import com.weldero.oclipse.Messages;
import com.weldero.oclipse.OclipseUtils;
import com.weldero.oclipse.ui.view.typehierarchy.ObjectHierarchyViewPart;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;

public class ShowQualifiedObjectNamesAction extends Action {

	private ObjectHierarchyViewPart fView;

	public ShowQualifiedObjectNamesAction(ObjectHierarchyViewPart v,
			boolean initValue) {
		super(Messages.getString("Show__Qualified_Object_Names")); //$NON-NLS-1$
		setDescription(Messages.getString("Show_Qualified_Object_Names")); //$NON-NLS-1$
		setToolTipText(Messages.getString("Show_qualified_object_names")); //$NON-NLS-1$
		OclipseUtils.setImageDescriptors(this, "th_showqualified.gif"); //$NON-NLS-1$
		fView = v;
		// The starting state comes from the caller and should agree with how the view currently
		// shows names.
		setChecked(initValue);
	}

	@Override
	public void run() {
		// The display is reached through the view's site shell, because this action holds the view
		// part rather than a viewer control; the call blocks until showQualifiedTypeNames returns.
		BusyIndicator.showWhile(fView.getSite().getShell().getDisplay(),
				new Runnable() {
					public void run() {
						fView.showQualifiedTypeNames(isChecked());
					}
				});
	}
}
