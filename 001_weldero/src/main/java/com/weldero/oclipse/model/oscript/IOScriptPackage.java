/*
 * A package inside an OSpace, with its full package name, sub packages by name, the names of its
 * objects, a lookup of objects by file, and its workspace folder.
 */
package com.weldero.oclipse.model.oscript;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;

public interface IOScriptPackage extends IOScriptElement {

    IOSpace getOSpace();

    PackageName getFullPackageName();

    IOScriptPackage getSubPackage(String string);

    IOSpaceObject getObjectByFilename(IFile res);

    Set<ObjectName> getObjectNames();

    IFolder getFolder() throws CoreException;
}
