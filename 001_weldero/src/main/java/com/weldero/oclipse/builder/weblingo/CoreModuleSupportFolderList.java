/*
 * Maps support folder names for a core module to fixed folders below the OTHOME folder of the
 * module's OScript server. The table of names is filled in the constructor. readFromIniFile does
 * nothing, so getSupportFolder can be called right after construction.
 */
package com.weldero.oclipse.builder.weblingo;

import com.weldero.oclipse.model.oscript.CoreModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * CoreModule-specific implementation of a ModuleSupportFolderList.  Core module
 * support folders are simple and easy to hard-code.
 */
public class CoreModuleSupportFolderList implements IModuleSupportFolderList
{
	private CoreModule module;
	/**
	 * Keys are lowercase and getSupportFolder lowercases its argument, so "Help" and "HELP" both
	 * resolve to support/help.
	 */
	private Map<String, IPath> supportFolders = new HashMap<String, IPath>();
	
	public CoreModuleSupportFolderList(CoreModule module)
	{
		this.module = module;
		
		this.supportFolders.put("html", new Path("html"));
		this.supportFolders.put("support", new Path("support"));
		this.supportFolders.put("help", new Path("support/help"));
		this.supportFolders.put("adminhelp", new Path("support/adminhelp"));
	}

	public void readFromIniFile() throws CoreException, IOException
	{
		// No op.
	}

	public IFolder getSupportFolder(String name)
	{
		// Null is returned when the module is not a core module, or when the name is not one of
		// the four keys.
		if (module.isCoreModule())
		{
			IFolder othome = module.getOScriptServer().getOTHOMEFolder();
			IPath supportPath = supportFolders.get(name.toLowerCase());
			
			if (supportPath != null)
			{
				return othome.getFolder(supportPath);
			}			
		}
		
		return null;
	}
}
