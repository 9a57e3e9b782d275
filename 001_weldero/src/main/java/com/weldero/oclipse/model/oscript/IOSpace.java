package com.weldero.oclipse.model.oscript;

import com.weldero.oclipse.model.oscript.impl.OScriptPackage;
import com.weldero.oscript.ObjectID;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * An OSpace also acts as a package; package names start with the OSpace name, which isInOspace
 * compares ignoring case.
 */
public interface IOSpace extends IOScriptElement, IOScriptPackage {

    public List<String> getRequiredOSpaces();

    public long getID();

    public IOSpaceObject getRootObject();

    public IOScriptModule getModule();

    public IOSpaceObject getGlobalsObject();

    public List<IOSpaceObject> getOrphans();

    public boolean isReadOnly();

    public void setIsReadOnly(boolean b);

    public ObjectName getFullyQualifiedObjectName(IOSpaceObject object);

    public ObjectID getObjectIDByName(ObjectName name);

    /**
     * Unlike getObjectIDByName, resolving to the object itself may throw CoreException.
     */
    public IOSpaceObject getObjectByName(ObjectName objectName) throws CoreException;

    public void close();

    public void save() throws CoreException;

    public void setObjectName(IOSpaceObject object, ObjectName fullyQualifiedObjectName);

    public IOScriptPackage getPackage();

    public IOScriptPackage getPackage(PackageName packageName);

    public IOScriptPackage getPackageForObject(IOSpaceObject object);

    /**
     * @return the .oll file of the OSpace, which may or may not exist
     */
    public IFile getOLLFile();

    /**
     * @return whether this OSpace is installed
     */
    public boolean isInstalled();

    /**
     * Defaults to false unless an implementation overrides it.
     */
    public default boolean isOldFormat() {
        return false;
    }

    /**
     * Adds a package to the OSpace.
     * 
     * @param scriptPackage
     *            the package to add
     * @return whether the package was added
     */
    public boolean addPackage(OScriptPackage scriptPackage);

    /**
     * Maps an ObjectID back to its name, the counterpart of getObjectIDByName.
     */
    public ObjectName getFQNFromObjectID(ObjectID objectId);
}
