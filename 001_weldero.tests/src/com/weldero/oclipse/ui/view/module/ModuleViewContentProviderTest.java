/*
 * Checks that ShowInheritedFeaturesAction makes the content provider append an object's inherited
 * features after its children, and saves the setting. The action is built over a fresh
 * PreferenceStore and the provider. getChildren is checked before and after the toggle runs.
 */
package com.weldero.oclipse.ui.view.module;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.ui.view.module.actions.ShowInheritedFeaturesAction;

import java.util.List;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;

/**
 * The Module Explorer's tool bar toggle lists an object's inherited features after its own children,
 * and keeps its setting in the preferences.
 */
public class ModuleViewContentProviderTest {

	@Test
	public void toggleAddsTheInheritedFeaturesAfterTheChildren() {
		IFeature own = Fakes.of(IFeature.class);
		IFeature inherited = Fakes.of(IFeature.class);
		IOSpaceObject object = Fakes.of(IOSpaceObject.class, "getChildren", List.of(own), "getInheritedFeatures", List.of(inherited));
		ModuleViewContentProvider provider = new ModuleViewContentProvider();
		PreferenceStore store = new PreferenceStore();
		ShowInheritedFeaturesAction toggle = new ShowInheritedFeaturesAction(store, provider);
		// With the toggle off, only the object's own children are returned.
		assertArrayEquals(new Object[] { own }, provider.getChildren(object));

		// setChecked comes before run so the action runs in its checked state, as a checked tool
		// bar item would.
		toggle.setChecked(true);
		toggle.run();

		// Order matters: own children come first and inherited features after them.
		assertArrayEquals(new Object[] { own, inherited }, provider.getChildren(object));
		// The setting is written to the store passed to the action under this key.
		assertTrue(store.getBoolean("com.weldero.cside.pref.moduleview.showInheritedFeatures"));
	}
}
