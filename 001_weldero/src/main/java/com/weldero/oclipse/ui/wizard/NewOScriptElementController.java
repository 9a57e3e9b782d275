package com.weldero.oclipse.ui.wizard;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.HLoggerUtils;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.PackageName;
import com.weldero.oclipse.model.oscript.impl.OScriptElementFactory;
import com.weldero.oclipse.ui.util.ElementNameRegExpUtil;

import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Shared lookups and validation rules for the new-element wizards. The static validators take the
 * source folder as an argument and do not use the sourceFolder field.
 */
public abstract class NewOScriptElementController {
    protected OScriptElementFactory oscriptElementFactory = OScriptElementFactory.getInstance();
    protected IOScriptModel model = OScriptModelManager.getOScriptModel();
    protected ISourceFolder sourceFolder;

    /**
     * The full workspace path, e.g. "/proj/src", serves as the combo label and as the map key in
     * the wizard page. Two folders with the same path string would collide there.
     */
    public String getSourceFolderString(ISourceFolder sourceFolder) {
        return sourceFolder.getFolder().getFullPath().toString();
    }

    protected IFolder getFolder(String folderName) {
        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        // Taken as workspace-relative. IWorkspaceRoot.getFolder needs at least a project and a
        // folder segment and throws IllegalArgumentException otherwise.
        IPath path = new Path(folderName);
        // This returns a handle only; the folder need not exist.
        IFolder folder = workspaceRoot.getFolder(path);
        return folder;
    }

    protected IOScriptServer getServerForSourceFolder(String sourceFolderName) {
        IFolder folder = this.getFolder(sourceFolderName);
        IProject project = folder.getProject();

        // The server is looked up by the folder's owning project, not by the folder itself.
        return OScriptModelManager.getOScriptServer(project);
    }

    /**
     * check if the package, or a folder named after the last segment of the package name inside its ospace, exists in the server of the
     * given source folder
     *
     * @param sourceFolder
     * @param packageNameStr
     * @return
     */
    public static boolean validatePackageExists(ISourceFolder sourceFolder, String packageNameStr) {

        if (sourceFolder == null) {
            return false;
        }

        PackageName packageName;
        // Malformed names count as "does not exist" rather than propagating the exception to the
        // page.
        try {
            packageName = PackageName.getPackageName(packageNameStr);
        } catch (IllegalArgumentException e) {
            return false;
        }

        if (packageName == null) {
            return false;
        }

        IOScriptServer server = sourceFolder.getOScriptServer();
        IOScriptPackage pkg = server.getPackage(packageName);
        // Fallback when the model has no such package: a plain folder named after the last segment
        // inside the ospace's folder also counts as existing.
        if (pkg == null) {
            IOSpace ospace = server.getOSpace(packageName.getOspace());
            if (ospace == null) {
                return false;
            }

            IFolder folder = null;
            try {
                folder = ospace.getFolder();
                IResource res = folder.getFolder(packageName.getLastSegment());
                if (res.exists()) {
                    HLogger.getLogger().debug("resource %s exists property %s", res, HLoggerUtils.MapToString(res.getPersistentProperties()));
                    return true;
                }
            } catch (CoreException e) {
                HLogger.getLogger().error(e);
            }
        }

        if (pkg != null) {
            return true;
        }

        return false;
    }

    /**
     * check if ospace exists in given source folder
     *
     * @param sourceFolder
     * @param ospaceName
     * @return
     */
    public static boolean validateOSpaceExistsInSourceFolder(ISourceFolder sourceFolder, String ospaceName) {
        if (sourceFolder == null || ospaceName == null) {
            return false;
        }

        try {
            for (IOSpace ospace : sourceFolder.getOSpaces()) {
                // Case-insensitive, so "Foo" matches an ospace named "foo". A CoreException stops
                // the scan and the result is false.
                if (ospaceName.equalsIgnoreCase(ospace.getName())) {
                    return true;
                }
            }
        } catch (CoreException e) {
            OclipsePlugin.log(e);
        }

        return false;
    }

    /**
     * check if module exists in given source folder
     *
     * @param sourceFolder
     * @param moduleName
     * @return
     */
    public static boolean validateModuleExistsInSourceFolder(ISourceFolder sourceFolder, String moduleName) {
        if (sourceFolder == null || moduleName == null) {
            return false;
        }

        try {
            for (IOScriptModule module : sourceFolder.getModules()) {
                // Case-insensitive match. A CoreException partway through ends the scan with
                // false.
                if (module.getName().equalsIgnoreCase(moduleName)) {
                    return true;
                }
            }
        } catch (CoreException e) {
            OclipsePlugin.log(e);
        }

        return false;
    }

    /**
     * returns true if no package of the given name exists in the source folder
     *
     * @param sourceFolder
     * @param ospaceName
     * @return
     */
    public static boolean validateOSpaceExists(ISourceFolder sourceFolder, String ospaceName) {
        // Inverted result: true means no package of that name was found. That includes a null
        // source folder or a name PackageName rejects.
        return !validatePackageExists(sourceFolder, ospaceName);
    }

    /**
     * returns the source folder of the selected element, or the first source folder of the model if the element has none
     *
     * @param selectedElement
     *            if null, null is returned
     * @return
     */
    public ISourceFolder getDefaultSourceFolder(IOScriptElement selectedElement) {
        // A null selection returns null rather than the first-folder fallback; the page then
        // preselects the first combo entry.
        if (selectedElement == null) {
            return null;
        }

        IOScriptModel model = OScriptModelManager.getOScriptModel();
        ISourceFolder sourceFolder = model.getSourceFolder(selectedElement);
        if (sourceFolder == null) {
            // Falls back to the model's first source folder. The result stays null if the model
            // has none.
            List<ISourceFolder> sourceFolders = model.getSourceFolders();
            if (!sourceFolders.isEmpty()) {
                sourceFolder = sourceFolders.get(0);
            }
        }
        return sourceFolder;
    }

    /**
     * set source folder
     *
     * @param sourceFolder
     */
    public void setSourceFolder(ISourceFolder sourceFolder) {
        this.sourceFolder = sourceFolder;
    }

    /**
     * return Ospace from a package qualified name
     *
     * @param packageNameStr
     * @return
     */
    public String getOSpaceName(String packageNameStr) {
        String ospaceName = "";
        if (packageNameStr != null && !packageNameStr.isEmpty()) {
            // Limit 2 splits only at the first "::". "A::B::C" gives "A", a name without "::" is
            // returned whole, and null or empty input gives "".
            ospaceName = packageNameStr.split("::", 2)[0];
        }
        return ospaceName;
    }

    /**
     * check that package segment name has a valid format
     *
     * @param packageSeqmentName
     * @return
     */
    public static boolean validatePackageSeqmentNameFormat(String packageSeqmentName) {

        return ElementNameRegExpUtil.isValidPackageSeqmentName(packageSeqmentName);
    }

    /**
     * check that module name has a valid format
     *
     * @param sourceFolder
     * @param moduleNameStr
     * @return
     */
    public static boolean validateModuleName(ISourceFolder sourceFolder, String moduleNameStr) {
        return ElementNameRegExpUtil.isValidModuleName(moduleNameStr);
    }

    /**
     * <major>.<minor>.<patch>
     *
     * @param verMajor
     * @param verMinor
     * @param verPatch
     * @return
     */
    public static boolean validateModuleVersion(String verMajor, String verMinor, String verPatch) {
        return ElementNameRegExpUtil.isValidModuleVersionNumber(verMajor, verMinor, verPatch);
    }

    /**
     * Check that the full package name is valid
     * @param fullPackageName
     * @return
     */
    public static boolean validateFullPackageName(String fullPackageName) {
        return ElementNameRegExpUtil.isValidFullPackageName(fullPackageName);
    }
}
