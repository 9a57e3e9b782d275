package com.weldero.cside.util;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class ResourceUtils
{

	/**
	 * returns true if the file that represents that resource exists.
	 * 
	 * @param resource
	 * @return
	 */
	public static boolean exists(IResource resource)
	{
		// Checks the file on disk at the resource's location, not the workspace tree.
		IPath path = resource.getLocation();
		return path.toFile().exists();
	}

	/**
	 * This method will ensure that this folder and all of its parent folders exist.
	 * 
	 * @throws CoreException
	 */
	public static void prepareFolder(IFolder folder) throws CoreException
	{
		IContainer parent = folder.getParent();
		if (exists(folder)) return;
		if (parent instanceof IFolder)
		{
			// Parents are created first, because a folder cannot be created inside a missing one.
			prepareFolder((IFolder) parent);
		}
		folder.create(true, true, null);
	}
}
