/*
 * Models a workspace folder of OScript sources: it exposes the OSpaces and modules found there,
 * maps OSpace objects and packages to their source files and folders, and keeps a list of module
 * source folders that callers add.
 */
package com.weldero.oclipse.model.oscript;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public interface ISourceFolder extends IOScriptElement {

	public IFolder getFolder();

	public List<IOSpace> getOSpaces() throws CoreException;

	public List<IOScriptModule> getModules() throws CoreException;

	public IOScriptModule getModule(String name);

	public IFile getSourceFile(IOSpaceObject object) throws CoreException;

	public IFolder getPackageFolder(IOScriptPackage pkg) throws CoreException;

	public IProject getEclipseProject();

	public IOScriptProject getOScriptProject();

	public List<ModuleSourceFolder> getModuleSourceFolders();

	public void addModuleSourceFolder(ModuleSourceFolder moduleSourceFolder);

}
