/*
 * Builds feature labels from the base element text and, while the defining-object option is on,
 * prefixes each feature's label with the label of the object that defines it, for example "Parent
 * - count" for a feature named count.
 */
package com.weldero.oclipse.ui.view.typehierarchy;

import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.ui.view.OScriptElementLabelProvider;

public class FeaturesLabelProvider extends OScriptElementLabelProvider {

	private boolean fShowDefiningObject = false;
	
	public void setShowDefiningObject(boolean showDefiningObject) {
		fShowDefiningObject = showDefiningObject;
	}
	
	public boolean isShowDefiningObject() {
		return fShowDefiningObject;
	}

	@Override
	public String getText(Object element) {
		String text = super.getText(element);
		
		if (fShowDefiningObject && (element instanceof IFeature)) {
			IFeature feature = (IFeature)element;
			IOSpaceObject type = getDefiningType(feature);
			
			// With no defining object, the plain base text is returned unchanged.
			if (type != null) {
				StringBuffer buf = new StringBuffer(getText(type));
				buf.append(" - "); //$NON-NLS-1$
				buf.append(text);
				text = buf.toString();
			}			
		}		
		return text;
	}
	
	private IOSpaceObject getDefiningType(IFeature input) {
		IOSpaceObject object = input.getDefiningObject();
		return object;
	}
}
