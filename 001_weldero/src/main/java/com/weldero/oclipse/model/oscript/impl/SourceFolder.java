/*
 * Wraps an Eclipse folder of an OScript project and maps its direct subfolders to modules known to
 * the project's server. From those module folders it goes further down to OSpaces, package folders
 * and ".os" source files. getModules rebuilds the shared moduleMap on every call, and getOSpaces
 * and getPackageFolder both read that map. getOSpaces therefore calls getModules first, and
 * getPackageFolder calls it only while the map is still null. Module source folders are kept in a
 * separate list that is filled only through addModuleSourceFolder.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptModuleFragment;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOScriptProject;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.ModuleSourceFolder;
import com.weldero.oclipse.model.oscript.PackageName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * The SourceFolder class is used to manage OScript modules.
 */

public class SourceFolder extends OScriptElement implements ISourceFolder {
	private IFolder folder;
	private IOScriptProject project;
	private List<ModuleSourceFolder> moduleSourceFolders = new ArrayList<ModuleSourceFolder>();
	/**
	 * Null until the first getModules call, then replaced by a new map on each call, so it
	 * reflects the folder contents as of the last scan.
	 */
	private Map<IOScriptModule, IFolder> moduleMap = null;

	public SourceFolder(IOScriptProject oscriptProject, IFolder folder) {
		this.folder = folder;
		this.name = folder.getName();
		this.project = oscriptProject;
		// The project is also the element parent, so this folder sits directly under the project
		// in the element hierarchy.
		parent = oscriptProject;
	}

	public IOScriptServer getOScriptServer() {
		return project.getServer();
	}

	@Override
	protected String getPathPrefix() {
		return "SF";
	}

	public IFolder getFolder() {
		return folder;
	}

	public String toString() {
		return folder.toString();
	}

	public List<IOSpace> getOSpaces() throws CoreException {
		// Calling getModules here refreshes moduleMap, so the lookup below finds a folder for
		// every module returned.
		List<IOScriptModule> modules = getModules();

		List<IOSpace> ospaces = new ArrayList<IOSpace>();

		for (IOScriptModule module : modules) {
			IFolder moduleFolder = moduleMap.get(module);
			for (IResource member : moduleFolder.members()) {
				if (member instanceof IFolder) {
					IFolder subfolder = (IFolder) member;
					// Each direct subfolder of a module folder is looked up by name in that
					// module; subfolders for which getOSpace returns null are skipped.
					IOSpace ospace = module.getOSpace(subfolder.getName());
					if (ospace != null)
						ospaces.add(ospace);
				}
			}
		}
		return ospaces;
	}

	public List<IOScriptModule> getModules() throws CoreException {
		// The map is replaced before the early return, so a missing folder or a null module
		// fragment leaves an empty map instead of entries from an earlier scan.
		moduleMap = new HashMap<IOScriptModule, IFolder>();
		List<IOScriptModule> modules = new ArrayList<IOScriptModule>();
		IOScriptModuleFragment moduleFragment = getOScriptServer()
				.getModuleFragment();
		if ((folder.exists() == false) || (moduleFragment == null))
			return modules;

		for (IResource member : folder.members()) {
			if (member instanceof IFolder) {
				IFolder subfolder = (IFolder) member;
				IOScriptModule module = moduleFragment.getModule(subfolder
						.getName());
				// Subfolders whose names the module fragment does not know are ignored.
				if (module == null)
					continue;
				if (subfolder.exists())
					moduleMap.put(module, subfolder);
			}
		}
		// The result is taken from the map's keys, so its order follows HashMap iteration. Two
		// subfolders resolving to the same module give one entry, and the later subfolder wins.
		modules.addAll(moduleMap.keySet());
		return modules;
	}

	public IFile getSourceFile(IOSpaceObject object) throws CoreException {
		IOScriptPackage pkg = object.getPackage();
		IFolder folder = getPackageFolder(pkg);
		if (folder == null)
			return null;

		String fileNameBase = object.getSourceFileNameBase();

		// Example: base name "Agent" gives "Agent.os", and the case-insensitive match below also
		// accepts "agent.OS"; null is returned when either the package folder or the file is
		// missing.
		String fileName = fileNameBase + "." + "os";
		for (IResource member : Arrays.asList(folder.members())) {
			if (member.getName().equalsIgnoreCase(fileName)
					&& (member instanceof IFile))
				return (IFile) member;
		}
		return null;
	}

	public IFolder getPackageFolder(IOScriptPackage pkg) throws CoreException {
		IOSpace ospace = pkg.getOSpace();
		IOScriptModule module = ospace.getModule();
		// The map is filled lazily here; once it is non-null it is not rescanned, so folders added
		// since the last scan are not seen.
		if (moduleMap == null)
			getModules(); // populate the module map
		IFolder moduleFolder = moduleMap.get(module);
		if ((moduleFolder == null) || (moduleFolder.exists() == false))
			return null;
		PackageName pkgName = pkg.getFullPackageName();
		IFolder subFolder = null;

		IFolder folder = moduleFolder;
		// Walks down one folder per package-name segment, matching names case-insensitively.
		// Example: segments [util, net] under module folder M give M/util/net, and any missing
		// segment makes the whole result null.
		for (String segment : pkgName.getSegments()) {
			subFolder = null;
			for (IResource member : Arrays.asList(folder.members())) {
				if (member.getName().equalsIgnoreCase(segment)
						&& (member instanceof IFolder)) {
					subFolder = (IFolder) member;
					break;
				}
			}
			if (subFolder == null)
				return null;

			folder = subFolder;
		}

		return folder;
	}

	public IProject getEclipseProject() {
		return folder.getProject();
	}

	public IOScriptModule getModule(String moduleName) {
		// Asks the server's module fragment directly without consulting moduleMap, so the module
		// need not have a folder in this source folder.
		return getOScriptServer().getModuleFragment().getModule(moduleName);
	}

	/**
	 * Gets the OScriptProject this SourceFolder is part of.
	 * 
	 * @return OScriptProject the element is part of.
	 */
	@Override
	public IOScriptProject getOScriptProject() {
		return project;
	}
	
	@Override
	public List<ModuleSourceFolder> getModuleSourceFolders() {
		// Returns the live list, so callers see modules added later through addModuleSourceFolder.
		return moduleSourceFolders;
	}

	public void addModuleSourceFolder(ModuleSourceFolder moduleSourceFolder) {
		moduleSourceFolders.add(moduleSourceFolder);
	}

}
