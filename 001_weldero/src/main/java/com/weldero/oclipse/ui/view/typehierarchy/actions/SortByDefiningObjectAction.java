/*
 * Forwards its checked state to FeaturesViewer.sortByDefiningObject, wrapped in a busy cursor on
 * the viewer control's display; the starting state is whatever the caller passes to the
 * constructor.
 */
package com.weldero.oclipse.ui.view.typehierarchy.actions;

import com.weldero.oclipse.Messages;
import com.weldero.oclipse.OclipseUtils;
import com.weldero.oclipse.ui.view.typehierarchy.FeaturesViewer;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * Action to toggle on and off if features should be sorted by the
 * defining object.
 */
public class SortByDefiningObjectAction extends Action {

	/**
	 * Must be non-null and already have a control when run is called, since run reads its display.
	 */
	private FeaturesViewer	fFeatureViewer;

	public SortByDefiningObjectAction(FeaturesViewer viewer, boolean initValue) {
		super(Messages.getString("Sort_by_the_Defining_Object")); //$NON-NLS-1$
		setDescription(Messages.getString("Sort_Features_by_the_Defining_Object")); //$NON-NLS-1$
		setToolTipText(Messages.getString("Sort_features_by_the_defining_object")); //$NON-NLS-1$
		OclipseUtils.setImageDescriptors(this, "definingtype_sort_co.gif"); //$NON-NLS-1$
		fFeatureViewer = viewer;
		setChecked(initValue);
	}

	@Override
	public void run() {
		// The runnable reads isChecked when it runs, so the viewer gets the state current at that
		// moment; showWhile returns only after sortByDefiningObject does.
		BusyIndicator.showWhile(fFeatureViewer.getControl().getDisplay(),
				new Runnable() {
					public void run() {
						fFeatureViewer.sortByDefiningObject(isChecked());
					}
				});
	}

}
