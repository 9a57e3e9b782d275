/*
 * Root of the OScript model. It registers Eclipse projects as servers or source projects, looks
 * elements up by path, maps workspace resources to model elements and back, and holds the change
 * listeners it notifies.
 */
package com.weldero.oclipse.model.oscript;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public interface IOScriptModel extends IOScriptElement {

    IOScriptServer addServerProject(IProject project) throws CoreException, IOException;

    IOScriptProject addSourceProject(IProject project) throws CoreException, IOException;

    void addProject(IProject project) throws CoreException, IOException;

    IOScriptElement getOScriptElement(String path);

    void addOScriptElementListener(IOScriptElementListener listener);

    void removeOScriptElementListener(IOScriptElementListener listener);

    void notifyOScriptElementListeners(OScriptElementChangeEvent event);

    /**
     * Servers can be looked up either by their Eclipse project or by name.
     */
    IOScriptServer getServer(IProject project);

    List<IOScriptProject> getProjects();

    List<IOScriptServer> getServers();

    IOScriptProject getProject(IProject project);

    IOScriptServer getServer(String name);

    void addToResourceMap(IResource resource, IOScriptElement element);

    void removeFromResourceMap(IResource resource);

    /**
     * Resource mappings can be removed either by resource or by OSpace.
     */
    void removeFromResourceMap(IOSpace modelOSpace);

    IResource getRelatedResource(IOScriptElement element);

    IOScriptElement getRelatedElement(IResource resource);

    List<ISourceFolder> getSourceFolders();

    List<ISourceFolder> getSourceFolders(IOScriptServer server);

    ISourceFolder getSourceFolder(IOScriptElement element);
}
