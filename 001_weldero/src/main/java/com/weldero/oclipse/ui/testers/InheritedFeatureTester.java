/*
 * Property tester for "isInheritedFeature": true only for an IFeature whose feature type is
 * Inherited. Any other receiver or property name yields false.
 */
package com.weldero.oclipse.ui.testers;

import com.weldero.oclipse.model.oscript.FeatureType;
import com.weldero.oclipse.model.oscript.IFeature;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Tester for determining whether a feature is an inherited feature
 */
public class InheritedFeatureTester extends PropertyTester {

    /**
     * args and expectedValue are not used.
     */
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
	if (receiver instanceof IFeature && "isInheritedFeature".equals(property)) {
	    final IFeature feature = (IFeature) receiver;

	    if (feature.getFeatureType() == FeatureType.Inherited) {
		return true;
	    } else {
		return false;
	    }
	}
	return false;
    }
}
