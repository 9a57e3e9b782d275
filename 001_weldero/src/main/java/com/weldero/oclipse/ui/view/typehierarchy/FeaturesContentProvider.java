/*
 * Supplies the rows of a feature table: for an IOSpaceObject input it returns that object's own
 * features, preceded by its inherited features when the inherited toggle is on. The viewer is
 * captured when the input changes, so flipping the toggle afterwards refreshes it; before that,
 * only the flag changes.
 */
package com.weldero.oclipse.ui.view.typehierarchy;

import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOSpaceObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

public class FeaturesContentProvider implements IStructuredContentProvider {

	private static final Object[] NO_ELEMENTS = new Object[0];

	private boolean fShowInheritedFeatures = false;
	
	private TableViewer fViewer = null;

	public void showInheritedFeatures(boolean show) {
		if (show != fShowInheritedFeatures) {
			fShowInheritedFeatures = show;
			
			if (fViewer != null) {
				fViewer.refresh();
			}
		}
	}
	
	public boolean isShowInheritedFeatures() {
		return fShowInheritedFeatures;
	}
	
	/**
	 * Any other input, including null, yields the shared empty array, so the table shows no rows.
	 */
	public Object[] getElements(Object element) {
		Object[] result = NO_ELEMENTS; 
		if (element instanceof IOSpaceObject) {
			IOSpaceObject object = (IOSpaceObject)element;
			
			List<IFeature> features = new ArrayList<IFeature>();
			
			if (fShowInheritedFeatures) {
				features.addAll(object.getInheritedFeatures());
			}
			features.addAll(object.getFeatures());
			result = features.toArray();
		}
		return result;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer input, Object oldInput, Object newInput) {
		// Only table viewers are accepted; for any other viewer the assertion fails before the
		// viewer is stored.
		Assert.isTrue(input instanceof TableViewer);
		fViewer = (TableViewer)input;
	}
}
