package com.weldero.oclipse.ui.view.typehierarchy;

import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOSpaceObject;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class HierarchyViewerSorter extends ViewerSorter {

	/**
	 * Category order puts other elements first, then features, then objects. The values are small,
	 * so cat1 - cat2 cannot overflow.
	 */
	private static final int OTHER = 1;
	private static final int FEATURE = 2;
	private static final int OBJECT = 3;

	private boolean fSortByDefiningType;

	public HierarchyViewerSorter() {
		super();
	}

	/**
	 * Return the sort category for an element.
	 */
	@Override
	public int category(Object element) {
		int result = OTHER;
		if (element instanceof IOSpaceObject) {
			result = OBJECT;
		} else if (element instanceof IFeature) {
			result = FEATURE;
		}
		return result;
	}
	
	public boolean isSortByDefiningType() {
		return fSortByDefiningType;
	}

	public void setSortByDefiningType(boolean sortByDefiningType) {
		fSortByDefiningType = sortByDefiningType;
	}

	/**
	 * Returns a negative, zero, or positive number depending on whether the first element is less than, equal to, or greater than the second element.
	 */
	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		
		int cat1 = category(e1);
		int cat2 = category(e2);
		
		if (cat1 != cat2) {
			return cat1 - cat2;
		}

		// Features are grouped by owning object, with owners ordered by name. Features that have
		// an owner come before those that do not. Equal owners fall through to the feature name.
		if (cat1 == FEATURE && fSortByDefiningType) {
			IOSpaceObject def1 = ((IFeature)e1).getOwningObject();
			IOSpaceObject def2 = ((IFeature)e2).getOwningObject();
			
			if (def1 != null) {
				if (def2 == null) {
					return -1;
				} else { 
					if (!def2.equals(def1)) {
						// Both arguments are IOSpaceObjects, so this lands in the OBJECT category
						// and compares names; it does not recurse further.
						int result = compare(viewer, (Object)def1, (Object)def2);
						if (result != 0) {
							return result;
						}
					} // else sort by name of element 
				}
			} else {
				if (def2 != null) {
		        	return 1;
				} else {
					// sort by name of element
				}
			}
		}
		
		// Elements of every category must be IOScriptElements, or this cast fails.
		String name1 = ((IOScriptElement)e1).getName();
		String name2 = ((IOScriptElement)e2).getName();

		return getComparator().compare(name1, name2);
	}
	
}
