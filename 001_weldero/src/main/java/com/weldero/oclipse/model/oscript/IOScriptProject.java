/*
 * An OScript source project wrapping an Eclipse project. It belongs to a server, tells whether a
 * folder is one of its source folders, and tracks those folders and a build folder, both of which
 * it can create.
 */
package com.weldero.oclipse.model.oscript;

import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public interface IOScriptProject extends IOScriptElement {

    IProject getEclipseProject();

    IOScriptServer getServer();

    boolean isSourceFolder(IFolder folder);

    ISourceFolder getSourceFolder(IFolder folder);

    List<ISourceFolder> getSourceFolders();

    IFolder getBuildFolder();

    IFolder createSourceFolder() throws CoreException;

    IFolder createBuildFolder() throws CoreException;

    void addSourceFolder(IFolder folder) throws CoreException;

    public static final String SOURCE_FOLDER_DEFAULT_NAME = "srcmodules";
    public static final String BUILD_FOLDER_DEFAULT_NAME = "ospaces";
}
