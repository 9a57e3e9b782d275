/*
 * Wraps an Eclipse project as an OScript model element and keeps its source folders in a project
 * persistent property. The folders are stored as project-relative portable paths joined by ";".
 * The list is read on the first getSourceFolders call and cached, and addSourceFolder and
 * createSourceFolder append to that cached list and then rewrite the whole property. The linked
 * server is found lazily from the project named in another persistent property and resolved by
 * OScriptModelManager.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.cside.util.StringUtils;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.PersistentPropertyNames;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptProject;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.OScriptModelManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

public class OScriptProject extends OScriptElement
		implements IOScriptProject
{
	private IOScriptServer server;

	private IProject project;

	/**
	 * Used both to join paths when saving and to split them when loading, so folders "srcmodules"
	 * and "lib/src" are stored as "srcmodules;lib/src".
	 */
	private static String SOURCE_FOLDER_SEPARATOR = ";";

	public OScriptProject(IProject project)
	{
		this.project = project;
		this.name = project.getName();
	}

	/**
	 * Null until first requested; the same list instance is then shared with addSourceFolder, so
	 * additions are visible without reloading the property.
	 */
	private List<ISourceFolder> sourceFolders = null;

	/**
	 * Turns each stored path into a folder handle of this project, which need not exist yet. A
	 * missing property gives an empty list, and a CoreException from reading it is logged and also
	 * yields an empty list.
	 */
	private List<ISourceFolder> buildSourceFolderList()
	{
		List<ISourceFolder> folders = new ArrayList<>();
		try
		{
			String folderList = project
					.getPersistentProperty(PersistentPropertyNames.PROJECT_SOURCEFOLDERS);

			if (folderList == null)
				return folders;

			String[] folderNames = folderList.split(SOURCE_FOLDER_SEPARATOR);

			for (String folderName : folderNames)
			{
				IPath path = Path.fromPortableString(folderName);
				IFolder folder = project.getFolder(path);
				SourceFolder sourceFolder = new SourceFolder(this, folder);
				folders.add(sourceFolder);
			}
		}
		catch (CoreException cx)
		{
			OclipsePlugin.log(cx);
		}

		return folders;
	}

	@Override
	public IOScriptServer getServer()
	{
		// Retried on every call while server is still null; a CoreException from the lookup is
		// rethrown unchecked, so callers never see a checked exception.
		if (server == null)
		{
			try
			{
				initializeServer();
			}
			catch (CoreException e)
			{
				throw new RuntimeException(
						"Unable to find link to server project.", e);
			}
		}
		return server;
	}

	private void initializeServer() throws CoreException
	{
		String serverProjectName = project
				.getPersistentProperty(PersistentPropertyNames.PROJECT_SERVERPROJECT);

		IProject serverProject = ResourcesPlugin.getWorkspace().getRoot()
				.getProject(serverProjectName);

		server = OScriptModelManager.getOScriptServer(serverProject);
	}

	@Override
	protected String getPathPrefix()
	{
		return "OP";
	}

	@Override
	public boolean hasChildren()
	{
		try
		{
			// Counts all direct members of the project, files and folders alike; a CoreException
			// is logged and treated as having no children.
			if (project.members().length > 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (CoreException cx)
		{
			OclipsePlugin.log(cx);
		}

		return false;
	}

	@Override
	public List<IOScriptElement> getChildren()
	{
		List<IOScriptElement> allChildren = new ArrayList<>();
		return allChildren;
	}

	@Override
	public boolean isSourceFolder(IFolder folder)
	{
		ISourceFolder sourceFolder = getSourceFolder(folder);
		if (sourceFolder != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public List<ISourceFolder> getSourceFolders()
	{
		if (sourceFolders == null)
		{
			sourceFolders = buildSourceFolderList();
		}
		return sourceFolders;
	}

	@Override
	public ISourceFolder getSourceFolder(IFolder folder)
	{
		// Matches by folder handle equality and returns null when no registered source folder
		// matches, which isSourceFolder turns into false.
		for (ISourceFolder sourceFolder : getSourceFolders())
		{
			if (folder.equals(sourceFolder.getFolder()))
			{
				return sourceFolder;
			}
		}

		return null;
	}

	@Override
	public void addSourceFolder(IFolder folder) throws CoreException
	{
		// No duplicate check is made, so a folder that is already registered is appended again
		// before the whole list is written back.
		List<ISourceFolder> folders = getSourceFolders();
		SourceFolder sourceFolder = new SourceFolder(this, folder);
		folders.add(sourceFolder);
		saveSourceFolders();
	}

	private void saveSourceFolders() throws CoreException
	{
		List<ISourceFolder> folders = getSourceFolders();
		List<String> folderPaths = new ArrayList<>(folders.size());
		for (ISourceFolder folder : folders)
		{
			// Stored in the project-relative portable form that buildSourceFolderList reads back
			// with Path.fromPortableString.
			folderPaths.add(folder.getFolder().getProjectRelativePath()
					.toPortableString());
		}
		String folderListString = StringUtils.join(folderPaths,
				SOURCE_FOLDER_SEPARATOR);

		project.setPersistentProperty(
				PersistentPropertyNames.PROJECT_SOURCEFOLDERS,
				folderListString);
	}

	@Override
	public IProject getEclipseProject()
	{
		return project;
	}

	@Override
	public IFolder createSourceFolder() throws CoreException
	{
		IProject eclipseProject = getEclipseProject();
		IFolder folder = eclipseProject.getFolder("srcmodules");
		// The folder is created only if missing, but it is registered on every call, so repeated
		// calls add repeated entries.
		if (folder.exists() == false)
		{
			folder.create(IResource.NONE, true, null);
		}

		this.addSourceFolder(folder);
		return folder;
	}

	@Override
	public IOScriptServer getOScriptServer()
	{
		return getServer();
	}

	@Override
	public IFolder getBuildFolder()
	{
		IFolder buildFolder = project.getFolder("ospaces");

		return buildFolder;
	}

	@Override
	public IFolder createBuildFolder() throws CoreException
	{
		IFolder buildFolder = getBuildFolder();
		if (buildFolder.exists() == false)
		{
			// FORCE tolerates out-of-sync resources, DERIVED marks the folder as generated output
			// and TEAM_PRIVATE hides it from team providers.
			buildFolder.create(IResource.FORCE | IResource.DERIVED | IResource.TEAM_PRIVATE, true, new NullProgressMonitor());
		}

		return buildFolder;
	}

	@Override
	public IOScriptElement getParent()
	{
		return OScriptModelManager.getOScriptModel();
	}
}
