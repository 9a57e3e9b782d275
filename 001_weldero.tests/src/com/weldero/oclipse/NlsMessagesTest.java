/*
 * Loads each listed Messages class and reads its BUNDLE_NAME by reflection, whatever its access.
 * It opens the matching .properties resource through the class's loader and asserts a key for
 * every public static String field. A missing bundle file fails with the class name, and a missing
 * key fails with class and field name.
 */
package com.weldero.oclipse;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Every NLS Messages class finds, in the bundle its BUNDLE_NAME names, a key for each field it
 * declares. NLS itself only logs a missing key.
 */
public class NlsMessagesTest {

	/**
	 * Only the classes named here are checked, so a new Messages class must be added to this list.
	 */
	private static final String[] MESSAGES_CLASSES = { "com.weldero.cside.cs.Messages",
			"com.weldero.cside.util.unittest.Messages", "com.weldero.oclipse.builder.Messages",
			"com.weldero.oclipse.debug.ui.Messages", "com.weldero.oclipse.model.oscript.impl.Messages",
			"com.weldero.oclipse.ui.actions.Messages", "com.weldero.oclipse.ui.editor.OScriptEditorMessages",
			"com.weldero.oclipse.ui.editor.actions.Messages", "com.weldero.oclipse.ui.handlers.Messages",
			"com.weldero.oclipse.ui.handlers.moduleexplorer.Messages",
			"com.weldero.oclipse.ui.navigator.actions.Messages", "com.weldero.oclipse.ui.preferences.Messages",
			"com.weldero.oclipse.ui.view.Messages", "com.weldero.oclipse.ui.wizard.Messages" };

	@Test
	public void everyDeclaredFieldHasItsKey() throws Exception {
		for (String className : MESSAGES_CLASSES) {
			Class<?> messages = Class.forName(className);
			Field bundleName = messages.getDeclaredField("BUNDLE_NAME");
			// BUNDLE_NAME may be private, so it is made accessible before the static read with a
			// null target.
			bundleName.setAccessible(true);
			Properties keys = new Properties();
			// A name such as a.b.messages becomes the resource a/b/messages.properties, the
			// default-locale file.
			try (InputStream in = messages.getClassLoader()
					.getResourceAsStream(((String) bundleName.get(null)).replace('.', '/') + ".properties")) {
				assertNotNull(in, className);
				keys.load(in);
			}
			for (Field field : messages.getDeclaredFields()) {
				// Only public static String fields count as message keys; other fields, such as a
				// non-public BUNDLE_NAME, are skipped.
				if (Modifier.isPublic(field.getModifiers()) && Modifier.isStatic(field.getModifiers())
						&& field.getType() == String.class) {
					assertTrue(keys.containsKey(field.getName()), className + "." + field.getName());
				}
			}
		}
	}
}
