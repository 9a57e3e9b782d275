package com.weldero.oclipse.builder.weblingo;

import java.io.IOException;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;

/**
 * Resolves the support folders of a module.
 */
public interface IModuleSupportFolderList {

	// getSupportFolder() intentionally does not throw exceptions; it returns
	// null when no folder is known for the given name.
	public abstract void readFromIniFile() throws CoreException, IOException;

	/**
	 * Returns null when no folder is known for the name, so callers must check the result.
	 */
	public abstract IFolder getSupportFolder(String name);

}
