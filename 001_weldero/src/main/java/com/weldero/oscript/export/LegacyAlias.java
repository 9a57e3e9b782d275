/*
 * Builds the legacy.alias file for one ospace. It fills a map from each object's ID to its
 * exported name, either one object at a time (as the object exporter prints them) or in one walk
 * over the ospace tree. write() then turns every entry into an ID=name line and stores the text as
 * <ospaceName>/legacy.alias under the module root folder. Lines are staged in an in-memory byte
 * stream and reach the workspace file only when write() runs, so all additions must come before
 * write().
 */
package com.weldero.oscript.export;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.HLoggerUtils;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ObjectIDStyleName;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.ui.preferences.LineSeperator;
import com.weldero.oscript.ObjectID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class LegacyAlias {
    public static String FILE_NAME = "legacy.alias";
    /**
     * Keyed by object ID, so adding the same object twice keeps one entry with the latest name.
     * Being a HashMap, its iteration order, and so the file's line order, does not follow
     * insertion order.
     */
    private Map<ObjectID, ObjectName> aliasMap = new HashMap<ObjectID, ObjectName>();

    private IFile aliasFile;
    private ByteArrayOutputStream output;
    private OutputStreamWriter writer;
    private IOSpace ospace;

    public  LegacyAlias(IFolder moduleRootDirectory, IOSpace ospace) {
        HLogger.getLogger().trace("entered folder: %s Ospace: %s", moduleRootDirectory, ospace.getName());
        String ospaceName = ExportUtils.getOspaceName(ospace);
        IPath legacyFilePath = new Path(ospaceName).append(FILE_NAME);
        aliasFile = moduleRootDirectory.getFile(legacyFilePath);

        output  = new ByteArrayOutputStream();
        // No charset is passed, so text is encoded with the platform default charset. Bytes stay
        // in output until writeToFile flushes them.
        writer =  new OutputStreamWriter(output);
        this.ospace = ospace;
    }

    /**
     * Places the alias file under the source folder of the ospace's own module.
     */
    public LegacyAlias(IOSpace ospace) throws CoreException {
        this(ospace.getModule().getModuleSourceFolder(), ospace);
    }

    public void write() throws IOException, CoreException {
        for (ObjectID objectID : aliasMap.keySet()) {
            String hexID = objectID.getLocalHexID(true);
            ObjectName  objectName = aliasMap.get(objectID);
            // Each entry becomes one line ending in the preferred separator. For example, a local
            // hex ID of 1A2B with the name Foo gives 1A2B=Foo followed by the separator.
            String line = String.format("%s=%s%s", hexID, objectName, LineSeperator.INSTANCE.getPrefValue());
            writer.write(line);
        }
        writeToFile();
    }

    private void writeToFile() throws IOException, CoreException {
        // Flushing first moves the writer's pending characters into output; without it the file
        // could lose its last lines. An empty map still creates or overwrites the file, with no
        // content.
        writer.flush();
        byte[] buffer = output.toByteArray();
        ByteArrayInputStream input =  new ByteArrayInputStream(buffer);
        try {
            if (aliasFile.exists()) {
                aliasFile.setContents(input, IResource.NONE, null);
            } else {
                aliasFile.create(input, IResource.NONE, null);
            }
        } finally {
            input.close();
        }

    }

    public void addObject(IOSpaceObject object) {
        HLogger.getLogger().trace("alias %s addobject %s ", aliasFile, object);
        ObjectID id = object.getID();
        ObjectName objectName = object.getFullyQualifiedName();
        // Names of the ObjectIDStyleName kind are swapped for the name ExportUtils derives for
        // export, so the alias records that name instead.
        if (objectName instanceof ObjectIDStyleName) {
            objectName = ExportUtils.getObjectName(object);
        }
        aliasMap.put(id, objectName);
    }

    public void addAllObjectsFromOSpace() {
        addObjectsAndChildren(ospace.getChildren());
    }

    private void addObjectsAndChildren(List<IOScriptElement> elements) {
        for (IOScriptElement element : elements) {
            if (element instanceof IOSpaceObject) {
                IOSpaceObject object = (IOSpaceObject)element;
                // A temporary object is skipped together with its whole subtree.
                if ( ! object.isTemp()) {
                    addObject((IOSpaceObject)element);
                    addObjectsAndChildren(object.getChildren());
                }
            }
        }
    }

    @Override
    public String toString() {
        return String.format("%s = %s", aliasFile, HLoggerUtils.MapToString(aliasMap));
    }
}
