package com.weldero.oscript.export;

import com.weldero.cside.util.ResourceUtils;
import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oscript.compiler.ANTLRBasedParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ObjectSourceFileCreator {

     public void create(IOSpaceObject ospaceObject) throws CoreException {
         HLogger.getLogger().trace("entered with object %s", ospaceObject);
         // Uses the module's default root folder and no alias collector.
         create(ospaceObject, null);
    }

     public void create(ISourceFolder source, IOSpaceObject ospaceObject) throws CoreException {
         HLogger.getLogger().trace("entered with sourcefolder %s object %s", source, ospaceObject);
         // The root folder is created for the given source folder, not the module's default one.
         IFolder moduleRootFolder = ExportUtils.createModuleRootFolder(source, ospaceObject.getOSpace().getModule());
         create(moduleRootFolder, ospaceObject, null);
    }

    public void create(IOSpaceObject ospaceObject, LegacyAlias legacyAlias) throws CoreException {
        HLogger.getLogger().trace("entered with object %s legacy alias %s", ospaceObject, legacyAlias );
        IFolder moduleRootFolder = ExportUtils.createModuleRootFolder(ospaceObject.getOSpace().getModule());
        create(moduleRootFolder, ospaceObject, legacyAlias);
    }

    public void create(IFolder moduleRootFolder, IOSpaceObject ospaceObject) throws CoreException {
        HLogger.getLogger().trace("entered with modulerootfolder %s object %s",  moduleRootFolder ,ospaceObject );
        create(moduleRootFolder, ospaceObject, null);
    }

    public void create(IFolder moduleRootFolder, IOSpaceObject ospaceObject, LegacyAlias legacyAlias) throws CoreException {
        HLogger.getLogger().trace("entered with object folder %s object %s legacyalias %s",  moduleRootFolder , ospaceObject , legacyAlias);
        IFile  file = getExportFile(moduleRootFolder,ospaceObject);
        ByteArrayOutputStream output  = new ByteArrayOutputStream();
        // No charset is given, so the platform default charset is used.
        OutputStreamWriter writer =  new OutputStreamWriter(output);

        // A new parser is made for each object and handed on to the feature exporter.
        ANTLRBasedParser parser = new ANTLRBasedParser();
        ObjectExporter exporter = new ObjectExporter(writer,parser,legacyAlias);
        exporter.printObject(ospaceObject);
        try {
            writer.flush();
        } catch (IOException e) {
            // A flush failure is shown to the user but not rethrown, so the file is still written
            // with whatever bytes reached the buffer.
            OclipsePlugin.logAndShowError("Issue writing '" + ospaceObject.getName() + "' to file - please check the logs",e);
        }
        byte[] buffer = output.toByteArray();
        ByteArrayInputStream input = new ByteArrayInputStream(buffer);
        // force is false here, so the file's read-only attribute is left as it is.
        writeObjectToDisk(file, input, false);
    }

    private void writeObjectToDisk(IFile file, ByteArrayInputStream input, boolean force) throws CoreException {

        // When forced, the read-only flag is cleared before the contents are written.
        if (force) {
            ResourceAttributes ra = new ResourceAttributes();
            ra.setReadOnly(false);
            file.setResourceAttributes(ra);
        }
        // The cast holds because the file was obtained from a package folder, and that folder is
        // prepared before the file is written into it.
        ResourceUtils.prepareFolder((IFolder)file.getParent());
        // An existing file gets setContents because IFile.create fails when the resource already
        // exists.
        if (file.exists()) {
            file.setContents(input, IResource.NONE, null);
        } else {
            file.create(input, IResource.NONE, null);
        }
    }

    private static IFile getExportFile(IFolder moduleRootFolder, IOSpaceObject ospaceObject) {
    	HLogger.getLogger().trace("entered with folder  %s object",  moduleRootFolder , ospaceObject );
        ExportPackage pkg = ExportUtils.getPackage(ospaceObject);
        IPath relativePath = pkg.getDirectoryPath();
        IFolder packageFolder = moduleRootFolder.getFolder(relativePath);
        String fileNameBase = ExportUtils.getFileNameBase(ospaceObject);
        // For example, package directory a/b and file name base Foo give <root>/a/b/Foo.os.
        IFile sourceFile = packageFolder.getFile(new Path(fileNameBase).addFileExtension("os"));


        return sourceFile;
    }

    public static IFile getExportFile(IOSpaceObject ospaceObject) throws CoreException {

        IOScriptModule module = ospaceObject.getOSpace().getModule();

        // Looks the root up with getModuleRootFolder for the module's own source folder, so a
        // caller can locate an object's file without writing anything.
        IFolder moduleRootFolder = ExportUtils.getModuleRootFolder(module.getSourceFolder(), module);
        return getExportFile(moduleRootFolder, ospaceObject);
    }
}
