/*
 * Holds the input for a new OSpace object and then builds that object. The setters store the
 * package, parent and object names. createObject resolves the parent through the source folder's
 * server and creates the object as a child or as an orphan, depending on the package's OSpace. It
 * then writes the object's source file, notifies model listeners and saves the OSpace. The static
 * validate methods let a page check input before any of this runs, with no controller instance
 * needed.
 */
package com.weldero.oclipse.ui.wizard.object;

import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.model.oscript.PackageName;
import com.weldero.oclipse.model.oscript.impl.OSpaceObject;
import com.weldero.oclipse.ui.wizard.NewOScriptElementController;
import com.weldero.oscript.export.ObjectSourceFileCreator;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class NewObjectController extends NewOScriptElementController {

    private String parentNameStr;
    private String packageNameStr;
    private String objectNameStr;
    
    
    
    /**
     * The three name fields and the inherited sourceFolder must be set before this call. The
     * OSpace is saved only after the source file is written, so an exception while exporting
     * leaves the OSpace unsaved.
     */
    public void createObject(IProgressMonitor monitor) throws CoreException, IOException {
        IOScriptServer server = sourceFolder.getOScriptServer();
        
        IOSpaceObject parent = getParent(server, parentNameStr);
        
        PackageName packageName = PackageName.getPackageName(packageNameStr);
        IOSpace ospace = server.getOSpace(packageName.getOspace());
        
        IOSpaceObject object;
        // If the package belongs to the parent's OSpace, the object becomes a child of the parent.
        // Otherwise it is created as an orphan and announced under the package's OSpace.
        if(packageName.isInOspace(parent.getOSpace())) {
            object = createChild(objectNameStr, parent, packageName);
        } else {
            object = createOrphan(objectNameStr, parent, packageName);
        }
        
        ObjectSourceFileCreator exporter = new ObjectSourceFileCreator();
        exporter.create(sourceFolder, object);
        
        // This event names the package as the container. createChild or createOrphan has already
        // sent one naming the parent or the OSpace.
        model.notifyOScriptElementListeners(new OScriptElementChangeEvent(object.getPackage(), object, 
                OScriptElementChangeEvent.CHILD_ADDED));
        
        ospace.save();
    }
    
    private IOSpaceObject createChild(String objectName, IOSpaceObject parent, PackageName packageName) throws CoreException {
        OSpaceObject object = oscriptElementFactory.createOSpaceObject(parent, objectName, packageName);

        model.notifyOScriptElementListeners(new OScriptElementChangeEvent(parent, object, 
                OScriptElementChangeEvent.CHILD_ADDED));
        return object;
    }

    private IOSpaceObject createOrphan(String objectName,
            IOSpaceObject parent, PackageName packageName) throws CoreException {
        
        IOScriptServer server = parent.getOScriptServer();
        IOSpace ospace = server.getOSpace(packageName.getOspace());
        IOSpaceObject object = oscriptElementFactory.createOSpaceOrphan((OSpaceObject) parent, packageName, objectName);
        
        model.notifyOScriptElementListeners(new OScriptElementChangeEvent(ospace, object, 
                OScriptElementChangeEvent.CHILD_ADDED));

        return object;
    }

    /**
     * Parses the name, looks up its OSpace on the server and asks that OSpace for the object. A
     * malformed name throws from the ObjectName constructor.
     */
    private IOSpaceObject getParent(IOScriptServer server, String parentNameString) throws CoreException {
        ObjectName parentName = new ObjectName(parentNameString);
        IOSpace ospace = server.getOSpace(parentName.getOspace());
        IOSpaceObject parent = ospace.getObjectByName(parentName);
        return parent;
    }
    

    
    
    /**
     * Returns false for a null source folder or for a name that ObjectName rejects with
     * IllegalArgumentException. Otherwise it returns true only when the server finds an object by
     * that name.
     */
    public static boolean validateParent(ISourceFolder sourceFolder, String parentNameStr) {
        if (sourceFolder == null)
            return false;
        
        ObjectName parentName;
        try {
            parentName = new ObjectName(parentNameStr);
        } catch(IllegalArgumentException e) {
            return false;
        }
        
        IOScriptServer server = sourceFolder.getOScriptServer();
        IOSpaceObject object = server.getOSpaceObject(parentName);
        if(object != null) {
            return true;
        } else {
            return false;
        }
    }
    
    public static boolean validateObjectName(String objectName) {
        return !objectName.isEmpty();
    }
    
    /**
     * The syntax check runs first, so the OSpace is looked up only for well-formed names. The
     * result is true when the source folder's server has that OSpace.
     */
    public static boolean validatePackage(ISourceFolder sourceFolder, String packageNameStr) {
        if(!validateFullPackageName(packageNameStr))
            return false;

        PackageName packageName = PackageName.getPackageName(packageNameStr);
        String ospaceName = packageName.getOspace();
        return (sourceFolder.getOScriptServer().getOSpace(ospaceName) != null);
    }
    
    public void setPackageName(String packageName) {
        packageNameStr = packageName;
    }
    
    public void setParentName(String parentName) {
        parentNameStr = parentName;
    }
    
    public void setObjectName(String objectName) {
        objectNameStr = objectName;
    }
}
