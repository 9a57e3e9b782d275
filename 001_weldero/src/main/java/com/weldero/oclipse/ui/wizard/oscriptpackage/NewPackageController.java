/*
 * Creates a new OScript package folder and its model element from two strings set by the wizard.
 * createPackage looks the parent up through the source folder's server, creates a child folder
 * under the parent's folder, stores the full package name on that folder, then registers the new
 * element and notifies model listeners. The inherited source folder and both strings must be set
 * before createPackage runs.
 */
package com.weldero.oclipse.ui.wizard.oscriptpackage;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.PersistentPropertyNames;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.PackageName;
import com.weldero.oclipse.model.oscript.impl.OScriptPackage;
import com.weldero.oclipse.ui.wizard.NewOScriptElementController;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class NewPackageController extends NewOScriptElementController {

    /**
     * Raw page text: the parent's full package name and the new package's single name segment,
     * neither checked here.
     */
    private String packageParentStr;
    private String packageNameStr;

    public void createPackage(final IProgressMonitor monitor) throws CoreException {
        final PackageName parentName = PackageName.getPackageName(this.packageParentStr);
        final IOScriptPackage parent = this.sourceFolder.getOScriptServer().getPackage(parentName);
        // A parent name that matches no package in the server's model stops creation before any
        // folder is made.
        if (parent == null) {
            HLogger.getLogger().debug("createPackage can not find %s in the running model", parentName);
            throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(),
                    "Can not find package " + parentName + " in the running model"));
        }
        final IFolder parentFolder = parent.getFolder();
        final IFolder packageFolder = parentFolder.getFolder(this.packageNameStr);
        // Eclipse throws a CoreException if the folder already exists, so nothing after this runs
        // in that case.
        packageFolder.create(true, true, monitor); // create the folder
        final PackageName packageName = PackageName.getPackageName(parentName, this.packageNameStr);
        // This must follow create, because Eclipse stores persistent properties only on resources
        // that exist.
        packageFolder.setPersistentProperty(PersistentPropertyNames.FOLDER_PACKAGENAME, packageName.toString());
        final IOScriptPackage pkg = new OScriptPackage(parent.getOSpace(), parent, packageName);
        final IOScriptModel model = OScriptModelManager.getOScriptModel();
        // Mapping the folder to the element first lets resource-based lookups find the new package
        // by the time listeners hear of it.
        model.addToResourceMap(packageFolder, pkg);
        model.notifyOScriptElementListeners(new OScriptElementChangeEvent(parent, pkg, OScriptElementChangeEvent.CHILD_ADDED));
    }

    public void setPackageParent(final String packageParent) {
        this.packageParentStr = packageParent;
    }

    public void setPackageName(final String packageName) {
        this.packageNameStr = packageName;
    }

}
