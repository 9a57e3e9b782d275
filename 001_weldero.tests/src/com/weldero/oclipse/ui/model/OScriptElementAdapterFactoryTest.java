/*
 * Checks that the IPropertySource adapted from an object reports, under property id fName, the
 * value of the feature the object returns.
 */
package com.weldero.oclipse.ui.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOSpaceObject;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.views.properties.IPropertySource;
import org.junit.jupiter.api.Test;

/**
 * The Properties view shows the feature values of an object selected in the Module Explorer.
 */
public class OScriptElementAdapterFactoryTest {

	@Test
	public void objectShowsItsFeatureValues() {
		IFeature feature = Fakes.of(IFeature.class, "getValue", "'Sample'");
		IOSpaceObject object = Fakes.of(IOSpaceObject.class, "getFeature", feature);

		// Goes through the platform adapter manager, so the test covers the adapter factory's
		// registration as well as its code.
		IPropertySource source = Platform.getAdapterManager().getAdapter(object, IPropertySource.class);

		assertEquals("'Sample'", source.getPropertyValue("fName"));
	}
}
