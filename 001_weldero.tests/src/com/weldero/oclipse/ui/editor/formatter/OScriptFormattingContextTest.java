/*
 * Checks that the formatter's on and off tags, set in a preference store, are copied into the
 * formatting map under the same keys.
 */
package com.weldero.oclipse.ui.editor.formatter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;

public class OScriptFormattingContextTest {

	@Test
	public void onOffTagsReachTheFormatter() {
		PreferenceStore store = new PreferenceStore();
		store.setValue("com.weldero.cside.pref.format.onTag", "@fmt:on");
		store.setValue("com.weldero.cside.pref.format.offTag", "@fmt:off");
		Map<Object, Object> map = new HashMap<>();

		// Passing false makes storeToMap read the store's current values rather than its defaults,
		// so the tags set above are the ones copied.
		new OScriptFormattingContext().storeToMap(store, map, false);

		assertEquals("@fmt:on", map.get("com.weldero.cside.pref.format.onTag"));
		assertEquals("@fmt:off", map.get("com.weldero.cside.pref.format.offTag"));
	}
}
