/*
 * Holds the wizard package's user-visible strings as public static fields, which NLS fills from
 * the messages properties bundle when the class is first loaded. Each field is matched by its
 * exact name to a key in that bundle, so a field and its key must be renamed together. Callers
 * read the fields directly, for example Messages.NewOScriptElementWizardPage_sourceFolder for the
 * source folder label.
 */
package com.weldero.oclipse.ui.wizard;

import org.eclipse.osgi.util.NLS;

/**
 * @description messages for messages.properties
 */
public class Messages extends NLS {
    /**
     * Base name of the bundle that NLS resolves to a messages.properties file in this package; the
     * NON-NLS marker keeps Eclipse's string externalization check from flagging this literal.
     */
    private static final String BUNDLE_NAME = "com.weldero.oclipse.ui.wizard.messages"; //$NON-NLS-1$
    /**
     * Every public static String field below is filled by name lookup, so adding a field needs a
     * matching key in the properties file.
     */
    public static String NewOScriptElementWizardPage_sourceFolder;
    public static String ProjectCreationWizard_otHomeMustBeSpecified;
    public static String ProjectCreationWizard_noContentServer;
    public static String ProjectCreationWizard_otHomeDoesNotExist;
    public static String ProjectCreationWizard_onlyFileSystemLocations;
    public static String ProjectCreationWizard_browse;
    public static String ProjectCreationWizard_couldNotSaveProperties;
    public static String ProjectCreationWizard_createOscriptProject_description;
    public static String ProjectCreationWizard_createOscriptProject_title;
    public static String ProjectCreationWizard_createStartupLXE;
    public static String ProjectCreationWizard_usingExistingStartupLXE;
    public static String ProjectCreationWizard_creatingFolders;
    public static String ProjectCreationWizard_creatingP4Ignore;
    public static String ProjectCreationWizard_creatingProject;
    public static String ProjectCreationWizard_creatingServerProject;
    public static String ProjectCreationWizard_creatingSourceProject;
    public static String ProjectCreationWizard_creatingProjectFiles;
    public static String ProjectCreationWizard_errorCreatingProject;
    /**
     * Field order has no effect on lookup, since NLS matches by name only.
     */
    public static String ProjectCreationWizard_canceled;
    public static String ProjectCreationWizard_linkingToOthome;
    public static String ProjectCreationWizard_loadingOScriptComponents;
    public static String ProjectCreationWizard_lxeFileNotFound;
    public static String ProjectCreationWizard_newOScriptProject;
    public static String ProjectCreationWizard_noProjectLocationBeneathOthome;
    public static String ProjectCreationWizard_otHomeLocation;
    public static String ProjectCreationWizard_unableToRollBackCreation;
    public static String ProjectCreationWizard_unknownErrorOccured;
    public static String ProjectCreationWizard_warning;

    /**
     * Strings of the module, OSpace, package, object and script file wizards.
     */
    public static String NewModuleMainPage_moduleInformation;
    public static String NewModuleMainPage_ospaceName;
    public static String NewModuleMainPage_selectDetails;
    public static String NewModuleMainPage_versionNumber;
    public static String NewModuleWizard_newModule;
    public static String NewModuleWizard_newModuleError;
    public static String NewModuleWizard_newModuleErrorTitle;
    public static String NewModuleWizard_newModuleErrorNoVM;
    /**
     * A numbered segment such as __0__ is part of the key name itself and must appear the same way
     * in the properties file.
     */
    public static String NewModuleWizard_newModuleError__0__;
    public static String NewModuleWizard_creatingNewModule;
    public static String NewModuleWizard_creatingFolders;
    public static String NewModuleWizard_creatingOSpace;
    public static String NewModuleWizard_registerOSpace;
    public static String NewModuleWizard_creatingOrphans;
    public static String NewModuleWizard_updatingProjects;
    public static String NewModuleWizard_creatingWebModuleOrphans;
    public static String NewModuleWizard_creatingRequestHandlers;
    public static String NewModuleWizard_noSourceFolder;
    /**
     * The three numbered segments are likewise part of the key.
     */
    public static String NewModuleWizard_invalidVersion__0____1____2__;
    public static String NewModuleWizard_moduleNameMustBeSpecified;
    public static String NewModuleWizard_invalidModuleName__0__;
    public static String NewModuleWizard_moduleAlreadyExists__0__;
    public static String NewModuleWizard_ospaceAlreadyExists__0__;
    public static String NewModuleWizard_cannotRunSetRequestHandlers__0__;
    public static String NewOSpaceWizard_createANewOSpace;
    public static String NewOSpaceWizard_newOSpace;
    public static String NewPackageWizard_createOscriptPackage;
    public static String NewPackageWizard_newPackage;
    public static String NewPackageWizardPage_packageName;
    public static String NewPackageWizardPage_parentPackage;
    public static String NewObjectWizard_createNewOscriptObject;
    public static String NewObjectWizard_newObject;
    public static String NewObjectWizardPage_objectName;
    public static String NewObjectWizardPage_package;
    public static String NewObjectWizardPage_parent;
    public static String NewObjectWizardPage_sourceFolder;
    public static String newScriptFileWizard_title;
    public static String newScriptFileWizard_description;

    /**
     * Strings of the export wizards.
     */
    public static String exportWizard_error;
    public static String ExportMarkerWizard_title;
    public static String ExportMarkerWizard_description;
    public static String ExportMarkerWizard_locationLabel;
    public static String ExportMarkerWizard_browse;
    public static String ExportMarkerWizard_chooseLocation;
    public static String ExportMarkerWizard_emptyLocation;
    public static String ExportMarkerWizard_targetLocationExists;
    public static String ExportMarkerWizard_exportError__0__;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private constructor, because the class is used only through its static fields and is never
     * instantiated.
     */
    private Messages() {
    }
}
