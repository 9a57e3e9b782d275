/*
 * Toggle that switches a FeaturesViewer between showing and hiding inherited features, passing its
 * checked state to showInheritedFeatures under a busy cursor.
 */
package com.weldero.oclipse.ui.view.typehierarchy.actions;

import com.weldero.oclipse.Messages;
import com.weldero.oclipse.OclipseUtils;
import com.weldero.oclipse.ui.view.typehierarchy.FeaturesViewer;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;

public class ShowInheritedFeaturesAction extends Action {
	
	private FeaturesViewer fFeaturesViewer;

	public ShowInheritedFeaturesAction(FeaturesViewer viewer, boolean initValue) {
		super(Messages.getString("All_Inherited_Features")); //$NON-NLS-1$
		setDescription(Messages.getString("Show_All_Inherited_Features")); //$NON-NLS-1$
		setToolTipText(Messages.getString("Show_all_inherited_features")); //$NON-NLS-1$
		OclipseUtils.setImageDescriptors(this, "inher_co.gif"); //$NON-NLS-1$
		fFeaturesViewer = viewer;
		// The caller supplies the starting state, which should match what the viewer currently
		// shows, because run forwards isChecked rather than keeping its own flag.
		setChecked(initValue);
	}

	@Override
	public void run() {
		// showWhile runs the runnable on the calling thread and shows a busy cursor on the
		// control's display until it returns.
		BusyIndicator.showWhile(fFeaturesViewer.getControl().getDisplay(),
				new Runnable() {
					public void run() {
						fFeaturesViewer
								.showInheritedFeatures(isChecked());
					}
				});

	}
}
