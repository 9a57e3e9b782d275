/*
 * Resolves a module's folder under the server's OTHOME folder, either from an explicit relative
 * path or from a staging or module location plus the module's name and version. From that folder
 * it then locates the file of a named OSpace.
 */
package com.weldero.oclipse.model.oscript;

import com.weldero.oclipse.OclipseUtils;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.Path;

public class ModuleFolder {

    public enum Location {
        STAGING("/staging/"), MODULE("/module/");

        private String folder;

        Location(String folder) {
            this.folder = folder;
        }

        public String getFolder() {
            return folder;
        }
    }

    IOScriptModule module;

    IFolder folder;

    public ModuleFolder(IOScriptModule module, String modulePath) {
        this.module = module;
        final IFolder otHome = module.getOScriptServer().getOTHOMEFolder();
        this.folder = otHome.getFolder(new Path(modulePath));
    }

    public ModuleFolder(IOScriptModule module, Location location) {
        this.module = module;
        // Dots become underscores, so module foo with version 16.2 at MODULE resolves to
        // /module/foo_16_2.
        final String versionString = module.getVersion().replace('.','_');
        final String relativePath = location.getFolder() + module.getName() + "_" + versionString;
        final IFolder otHome = module.getOScriptServer().getOTHOMEFolder();
        this.folder = otHome.getFolder(new Path(relativePath));
    }

    public IFolder getFolder() {
        return folder;
    }

    public IFile getOSpaceFile(String ospaceName) {
        final java.nio.file.Path relativeOspaceFolder = module.getOScriptServer().getContentServer().getOspaceFolder();
        String moduleOspaceFolder;
        // Only core modules use the content server's OSpace folder, and only when it is set; every
        // other case uses a subfolder named ospace.
        if (relativeOspaceFolder != null && module.isCoreModule()) {
            moduleOspaceFolder = relativeOspaceFolder.toString();
        }else {
            moduleOspaceFolder = "ospace";
        }
        final IFolder ospaceFolder = folder.getFolder(moduleOspaceFolder);
        // The name is lowercased, and the .oll extension is appended only on Windows; on other
        // systems the bare lowercased name is used.
        final String ospaceFileName = ospaceName.toLowerCase() + (OclipseUtils.isWindows() ? ".oll" : "");
        return ospaceFolder.getFile(ospaceFileName);
    }

    public IFile getOSpaceFile(IOSpace ospace) {
        return getOSpaceFile(ospace.getName());
    }

}
