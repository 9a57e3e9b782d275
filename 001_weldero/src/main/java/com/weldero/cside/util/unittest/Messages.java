/*
 * Holds localized message strings for the unit test runner; the static block fills the public
 * fields from the named resource bundle when the class loads.
 */
package com.weldero.cside.util.unittest;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.weldero.cside.util.unittest.messages"; //$NON-NLS-1$

    public static String Runner_ExecutingTests;

    public static String Runner_UnitTestExecutionFailure;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
        // no public constructors
    }
}
