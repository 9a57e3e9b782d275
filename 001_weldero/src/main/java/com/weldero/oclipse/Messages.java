package com.weldero.oclipse;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Old-style accessor for the texts in com/weldero/oclipse/messages.properties, looked up by key
 * at each call.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.weldero.oclipse.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * A missing key gives "!key!", so it shows in the UI instead of failing.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
