/*
 * Holds localized strings for the handlers: the static initializer has Eclipse NLS fill each
 * public static String field from the entry with the same key in the bundle named by BUNDLE_NAME.
 */
package com.weldero.oclipse.ui.handlers;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle; a field whose name has no matching key there gets no
     * proper text.
     */
    private static final String BUNDLE_NAME = "com.weldero.oclipse.ui.handlers.messages"; //$NON-NLS-1$
    public static String EditorActionHandler_unableToFindEditor;
    public static String EditorActionHandler_unableToValidateEditorState;
    public static String OverwriteObjectAction_operationWillOverwriteContents__0__;
    public static String OverwriteObjectAction_warning;
    public static String OpenBrowser_failed;
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so the class is only used through its static fields.
     */
    private Messages() {
    }
}
