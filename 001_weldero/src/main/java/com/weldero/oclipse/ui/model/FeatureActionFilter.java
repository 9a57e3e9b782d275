/*
 * Decides action enablement tests on features. The feature's owning object and that object's
 * ospace must both be present. Then 'readonly' compares the value with the ospace's read-only
 * flag, 'featuretype' holds for New or Overridden features whatever the value is, and 'navigator'
 * holds when the value is not "true".
 */
package com.weldero.oclipse.ui.model;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.FeatureType;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ModelInformationUnavailableExeption;

import org.eclipse.ui.IActionFilter;

public class FeatureActionFilter implements IActionFilter {

	public FeatureActionFilter() {
		super();
	}

	@Override
	public boolean testAttribute(Object target, String name, String value) {

		try {

			boolean enable = false;

			if (target instanceof IFeature) {

				IFeature feature = (IFeature) target;
				IOSpaceObject owningObj = feature.getOwningObject();
				if (owningObj != null) {
					IOSpace ospace = owningObj.getOSpace();
					if (ospace != null) {

						if (name.equals("readonly")) {

							// Boolean.valueOf is true only for "true" in any letter case, so null
							// or any other string counts as false.
							enable = Boolean.valueOf(value).booleanValue() == ospace.isReadOnly();

						} else if (name.equals("featuretype")) {
							
							FeatureType featureType = feature.getFeatureType();
							if (featureType == FeatureType.New || featureType == FeatureType.Overridden) {
								enable = true;
							}

						} else if (name.equals("navigator")) {
							
							enable = !Boolean.valueOf(value).booleanValue();
						}

					}

				}

			}

			return enable;

		} catch (ModelInformationUnavailableExeption e) {
			// When the model cannot answer, the failure is logged and the test reports false.
			OclipsePlugin.logError(e.getMessage(), e);

		}

		return false;
	}

}
