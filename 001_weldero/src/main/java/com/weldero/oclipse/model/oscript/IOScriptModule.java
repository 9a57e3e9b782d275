/*
 * A module that holds OSpaces by name; these can be registered, added, removed, reloaded, or
 * loaded from the back end by name. It also exposes its module folder, source folders and ini
 * file.
 */
package com.weldero.oclipse.model.oscript;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;

public interface IOScriptModule extends IOScriptElement {

    String getVersion();

    void registerOSpace(IOSpace ospace);

    void addOSpace(IOSpace ospace);

    IOSpace addOSpaceFromBackEnd(String ospaceName) throws CoreException;

    void removeOSpace(String ospaceName);

    List<IOSpace> getOSpaces();

    IOSpace getOSpace(String ospaceName);

    /**
     * CoreModule returns true here and throws from both ini file methods.
     */
    boolean isCoreModule();

    ModuleFolder getModuleFolder();

    ISourceFolder getSourceFolder() throws CoreException;

    IFolder getModuleSourceFolder() throws CoreException;

    IOSpace reloadOSpace(IOSpace ospace) throws CoreException;

    IOSpaceObject getModuleOrphan();

    IFile getIniFile() throws CoreException;

    void cacheIniFile() throws IOException, CoreException;
}
