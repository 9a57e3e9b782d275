package com.weldero.oclipse;

import org.eclipse.core.runtime.QualifiedName;

/**
 * This class defines the set of possible persistent property names
 * 
 */
public class PersistentPropertyNames
{
	/**
	 * All keys share the qualifier "com.weldero.oclipse", not the ID returned by
	 * OclipsePlugin.getID().
	 */
	public static QualifiedName PROJECT_SOURCEFOLDERS = new QualifiedName("com.weldero.oclipse",
			"sourceFolders");

	public static QualifiedName PROJECT_SERVERPROJECT = new QualifiedName("com.weldero.oclipse",
			"serverProject");

	public static QualifiedName FOLDER_PACKAGENAME = new QualifiedName("com.weldero.oclipse",
			"packageName");

	public static QualifiedName FILE_OBJECTNAME = new QualifiedName("com.weldero.oclipse",
			"objectName");
}
