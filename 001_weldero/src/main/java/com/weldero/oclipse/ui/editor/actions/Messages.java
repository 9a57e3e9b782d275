/*
 * Holds the localized breakpoint enable and disable strings, which NLS fills from the named bundle
 * when the class first loads.
 */
package com.weldero.oclipse.ui.editor.actions;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.weldero.oclipse.ui.editor.actions.messages"; //$NON-NLS-1$
	
	public static String Breakpoint_disable;
	public static String Breakpoint_enable;
	
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
		// Do not instantiate
	}
}
