/*
 * Exports one ospace into a module root folder. dumpOspace collects the ospace's non-temporary
 * objects depth-first and has ExportUtils name and check them. It then writes each object to a .os
 * file while an alias collector records it. dumpProperties copies the ospace's properties files
 * next to the exported sources. writeAliasesFile saves the collected aliases, so it needs an
 * earlier dumpOspace call on the same instance, which creates that collector.
 */
package com.weldero.oscript.export;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class  OspaceExporter{
    private IOSpace ospace;
    /**
     * Rebuilt on each dumpOspace call, in parent-before-child order.
     */
    private List<IOSpaceObject>  ospaceObjects;
    private IFolder moduleRootFolder;
    private LegacyAlias aliases;

    private ObjectSourceFileCreator objectSourceFileCreater = new ObjectSourceFileCreator();


    public  OspaceExporter(IOSpace ospace) throws CoreException {
        this(ExportUtils.createModuleRootFolder(ospace.getModule()), ospace);
    }

    public  OspaceExporter(IFolder moduleRootFolder,IOSpace ospace) {
        HLogger.getLogger().trace("entered with modulerootfolder %s  opsace %s (%s) ",  moduleRootFolder , ospace , ospace.getClass());
        this.moduleRootFolder = moduleRootFolder;
        this.ospace = ospace;
    }

    public void dumpOspace(IProgressMonitor monitor) throws CoreException{
        HLogger.getLogger().trace("entered dumpospace with monitor: %s", monitor.toString());
        ospaceObjects = new ArrayList<IOSpaceObject>();
        // A fresh collector on each call means aliases from an earlier call are not kept.
        aliases = new LegacyAlias(moduleRootFolder,ospace);
        addChildrenToObjectList(ospaceObjects, ospace);
        // Naming and validation run on the whole list before any file is written.
        ExportUtils.assignNamesToObjects(ospaceObjects,ospace);
        ExportUtils.validateFileModifications(ospaceObjects);
        for (IOSpaceObject object : ospaceObjects) {
            monitor.subTask(object.getName());
            objectSourceFileCreater.create(moduleRootFolder, object, aliases);
        }
    }

    public void dumpProperties(IProgressMonitor monitor) throws CoreException {
        HLogger.getLogger().trace("entered");
        // Properties files are looked for in the folder that holds the ospace's OLL file.
        IFolder ospacesFolder = (IFolder)ospace.getOLLFile().getParent();
        for (IResource resource : ospacesFolder.members()) {
            String resourceName = resource.getName();
            if (resource instanceof IFile) {
                // Matches names that start with the ospace name plus an underscore and end in
                // .properties, ignoring case. For ospace Foo, foo_en.properties matches, but
                // foo.properties and foo_en.txt do not.
                if ( resourceName.toLowerCase().startsWith(ospace.getName().toLowerCase() + "_")
                       &&  resourceName.toLowerCase().endsWith(".properties")) {

                    String ospaceName = ExportUtils.getOspaceName(ospace);
                    IFile target = moduleRootFolder.getFolder(ospaceName).getFile(resourceName);
                    // An xlate file already in the source folder is overwritten, like the object sources.
                    if (target.exists()) {
                        target.setContents(((IFile) resource).getContents(), IResource.NONE, monitor);
                    } else {
                        // copy is used only for a new target, since IResource.copy fails when the
                        // destination already exists.
                        resource.copy(target.getFullPath(), true, monitor);
                    }

                }
            }
        }
    }

    public void writeAliasesFile(IProgressMonitor monitor) throws CoreException, IOException {
        HLogger.getLogger().trace("entered");

        monitor.subTask(LegacyAlias.FILE_NAME);
        // aliases stays null until dumpOspace has run.
        aliases.write();
    }


    private void addChildrenToObjectList(List<IOSpaceObject> ospaceObjects,IOScriptElement element) {
        HLogger.getLogger().trace("entered with oscriptelement %s",  element);

        for (IOScriptElement elem : element.getChildren()) {
            if (elem instanceof IOSpaceObject) {
                IOSpaceObject object = (IOSpaceObject)elem;
                // A temporary object is skipped together with all of its descendants.
                if ( ! object.isTemp()) {
                    ospaceObjects.add(object);
                    addChildrenToObjectList(ospaceObjects, object);
                }
            }
        }
        HLogger.getLogger().trace("children list for object %s = %s",  element , ospaceObjects);
  }
}
