/*
 * Orders tree siblings by a category rank and then by case-insensitive name, with core modules
 * compared under the name "(core)". Pairs that are not both IOScriptElement fall back to the
 * default ViewerComparator comparison, which also uses this rank.
 */
package com.weldero.oclipse.ui.view.module;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.impl.OScriptModule;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class ModuleViewComparator extends ViewerComparator {
	
	/**
	 * Lower ranks sort first: temp objects 10, non-orphan objects 20, orphan objects 30, script
	 * features 50, anything else 100.
	 */
	public int category(Object element) {
		int category = 100;
		if (element instanceof IScriptFeature) {
			category = 50;
		} else if (element instanceof IOSpaceObject) {
			IOSpaceObject ospaceObject = (IOSpaceObject)element;
			if (ospaceObject.isTemp()) {
				category = 10;	
			} else if (!ospaceObject.isOrphan()) {
				category = 20;				
			} else {
				category = 30;				
			}
		}
		return category;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if (e1 instanceof IOScriptElement && e2 instanceof IOScriptElement) {
			int cat1 = this.category(e1);
			int cat2 = this.category(e2);
			if (cat1 != cat2) {
				// The ranks are small, so the difference cannot overflow; e.g. a temp object
				// against a script feature gives 10 - 50 = -40, which places the temp object
				// first.
				return cat1 - cat2;
			} else {
				IOScriptElement oe1 = (IOScriptElement)e1;
				IOScriptElement oe2 = (IOScriptElement)e2;
				String name1 = oe1.getName();
				String name2 = oe2.getName();
				if (e1 instanceof OScriptModule && e2 instanceof OScriptModule) {
					OScriptModule m1 = (OScriptModule)e1;
					OScriptModule m2 = (OScriptModule)e2;
					if (m1.isCoreModule()) {
						name1 = "(core)"; //$NON-NLS-1$
					}
					if (m2.isCoreModule()) {
						name2 = "(core)"; //$NON-NLS-1$
					}
				}
				return name1.compareToIgnoreCase(name2);
			}
		}
		return super.compare(viewer, e1, e2);
	}

}
