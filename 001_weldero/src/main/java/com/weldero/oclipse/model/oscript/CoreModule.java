/*
 * Stands for the core module: built with the name "core" and empty further arguments, it reports
 * itself as core, has no ini file and no orphan object, and ignores resource change events.
 */
package com.weldero.oclipse.model.oscript;

import com.weldero.oclipse.model.oscript.impl.OScriptModule;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.runtime.CoreException;

public class CoreModule extends OScriptModule {

    public CoreModule(IOScriptProjectFragment projectFragment) {
        super(projectFragment, "core", "", "");
    }

    @Override
    public boolean isCoreModule() {
        return true;
    }

    /**
     * Both ini file methods throw UnsupportedOperationException, so callers that may hold the core
     * module need to check isCoreModule() first.
     */
    @Override
    public void cacheIniFile() throws IOException, CoreException {
        throw new UnsupportedOperationException("Core has no ini file.");
    }

    @Override
    public IFile getIniFile() throws CoreException {
        throw new UnsupportedOperationException("Core has no ini file.");
    }

    @Override
    public IOSpaceObject getModuleOrphan() {
        // Core does not have an Orphan
        return null;
    }

    @Override
    public void resourceChanged(IResourceChangeEvent event) {

    }
}
