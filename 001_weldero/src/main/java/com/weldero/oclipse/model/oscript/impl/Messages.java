/*
 * Holds localized message strings for the server model builder. The static block has NLS fill each
 * public static field from the bundle named by BUNDLE_NAME, matching fields to keys by name.
 */
package com.weldero.oclipse.model.oscript.impl;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.weldero.oclipse.model.oscript.impl.messages"; //$NON-NLS-1$
    public static String OScriptServerModelBuilder_CannotRetrieveOTHOME;
    public static String OScriptServerModelBuilder_ErrorRefreshingResources;
    public static String OScriptServerModelBuilder_InitializingProject;
    public static String OScriptServerModelBuilder_Loading;
    public static String OScriptServerModelBuilder_LoadingModules;
    public static String OScriptServerModelBuilder_UnableToRetrieveRootObject;
    public static String OScriptServerModelBuilder_UnableToRetrieveOspace;
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The private constructor blocks instantiation, since the class is used only through its
     * static fields.
     */
    private Messages() {
        //private constructor
    }
}
