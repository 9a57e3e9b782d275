/*
 * Models a package inside an OSpace as a tree node: it records its sub-packages and the names of
 * its objects, and resolves those names to objects only when first needed. The constructor links a
 * new package into its parent and registers it with the parent's OSpace, so parents must be built
 * first. Files map to objects by a persistent object-name property, falling back to the file's
 * base name. The package folder is found by walking down from the OSpace folder through
 * case-insensitively matched names.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.PersistentPropertyNames;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.model.oscript.PackageName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class OScriptPackage extends OScriptElement implements IOScriptPackage
{
    private IOSpace ospace;
    /**
     * The names are the source of truth; objects is a resolved cache that stays null until
     * getObjects first runs.
     */
    private Set<ObjectName> objectNames = null;
    private IOScriptPackage parent;
    private Set<OScriptPackage> subPackages = null;
    private List<IOSpaceObject> objects = null;
    private IFolder folder = null;
    private PackageName fullPackageName;

    public OScriptPackage(IOSpace ospace, IOScriptPackage parent, PackageName name)
    {
        this.ospace = ospace;
        // When an OSpace is passed as parent, its root package is used instead, so every non-root
        // package's parent is an OScriptPackage.
        if(parent!=null && parent instanceof IOSpace)
            this.parent = ((IOSpace) parent).getPackage();
        else
            this.parent = parent;
        
        this.fullPackageName = name;
        this.name = name.getLastSegment();
        objectNames = new HashSet<ObjectName>();
        subPackages = new HashSet<OScriptPackage>();
        if(this.parent!=null)
            ((OScriptPackage) this.parent).addSubPackage(this);
    }

    private void addSubPackage(OScriptPackage subPackage)
    {
        subPackages.add(subPackage);
        // With a null OSpace, the sub-package is still recorded here but is not registered with
        // the OSpace.
        if(ospace ==null) {
            HLogger.getLogger().warn("OscriptPackage Null Ospace for package %s while adding subpackage %s",fullPackageName,subPackage);
            return;
        }
        ospace.addPackage(subPackage);
    }

    @Override
    protected String getPathPrefix()
    {
        return "PK";//$NON-NLS-1$
    }

    public List<IOScriptElement> getPackageChildren()
    {
        List<IOScriptElement> children = new ArrayList<IOScriptElement>();
        children.addAll(subPackages);
        children.addAll(getObjects());
        return children;
    }

    private List<IOSpaceObject> getObjects()
    {
        if(objects == null)
            populateObjectList();
        return objects;
    }

    public IOSpace getOSpace()
    {
        return ospace;
    }

    private void populateObjectList()
    {
        objects = new ArrayList<IOSpaceObject>();
        for(ObjectName objectName:objectNames) {
            addObjectToCache(objectName);
        }
    }

    public void addObject(ObjectName objectName)
    {
        // Duplicates are ignored by the set. A new name is resolved at once only if the cache
        // already exists; otherwise populateObjectList picks it up later.
        boolean added = objectNames.add(objectName);
        if(added && objects!=null)
            addObjectToCache(objectName);
    }

    private void addObjectToCache(ObjectName objectName)
    {
        try
        {
            // Names that don't resolve are logged and skipped, so the cache can hold fewer entries
            // than objectNames.
            IOSpaceObject object = ospace.getObjectByName(objectName);
            if(object!=null)
                objects.add(object);
            else
                OclipsePlugin.log(String.format("Object %s is unknown", objectName));
        }
        catch (CoreException cx)
        {
            OclipsePlugin.log(cx);
        }
    }

    public IOScriptElement getPackageParent()
    {
        return parent;
    }

    public boolean hasPackageChildren()
    {
        // Checks names, not resolved objects, so this is true even when none of the names resolve.
        return !objectNames.isEmpty() || !subPackages.isEmpty();
    }

    public IOScriptPackage getSubPackage(String name)
    {
        for(IOScriptPackage pkg: subPackages) {
            if(pkg.getName().equalsIgnoreCase(name))
                return pkg;
        }
        return null;
    }

    public PackageName getFullPackageName()
    {
        return fullPackageName;
    }

    public IOSpaceObject getObjectByFilename(IFile file)
    {
        // The object name stored as a persistent property on the file wins; base-name matching is
        // only the fallback.
        IOSpaceObject object = getObjectFromPersistentMetadata(file);
        if(object!=null)
            return object;
        return getObjectBasedOnFilename(file); 
    }

    private IOSpaceObject getObjectFromPersistentMetadata(IFile file)
    {
        ObjectName objectName;
        try
        {
            String objectNameProperty = file.getPersistentProperty(PersistentPropertyNames.FILE_OBJECTNAME);
            if(objectNameProperty==null) 
                return null;
            objectName = new ObjectName(objectNameProperty);
        }
        catch(CoreException e)
        {
            OclipsePlugin.logError("Unable to retrieve file resource metadata",e);
            return null;
        }
        IOScriptServer server = getOScriptServer();
        IOSpaceObject object = server.getOSpaceObject(objectName);
        return object;
    }

    private IOSpaceObject getObjectBasedOnFilename(IFile file)
    {
        // For example, ".../Foo.os" gives "Foo", compared case-insensitively with each object's
        // source file name base.
        String baseFileName = file.getLocation().removeFileExtension().lastSegment();
        
        for(IOSpaceObject object:getObjects()) {
            String objectFileNameBase = object.getSourceFileNameBase();
            if(objectFileNameBase.equalsIgnoreCase(baseFileName)) 
                return object;
        }
        HLogger.getLogger().debug("OscriptPackage %s getObjectBasedOnFilename(%s) -->null",getName(),file);
        return null;
    }

    public Set<ObjectName> getObjectNames()
    {
        // Returns the live set; adding to it directly bypasses addObject and the object cache.
        return objectNames;
    }
    
    public IFolder getFolder() throws CoreException
    {
        if(folder!=null)
            return folder;
        // A root package uses the OSpace's folder.
        if(parent==null) {
            folder = ospace.getFolder();
            return ospace.getFolder();
        }
        IFolder parentFolder = parent.getFolder();
        // A parent without a folder yields null, while a missing subfolder under an existing
        // parent throws.
        if(parentFolder==null)
            return null;
        for(IResource member:parentFolder.members()) {
            if(member instanceof IFolder && member.getName().equalsIgnoreCase(getName())) {
                folder = (IFolder) member;
                return folder;
            }
        }
        throw new OclipseCoreException(String.format("Source folder for package %s not found.",getFullPackageName()));
    }

    public IOScriptServer getOScriptServer()
    {
        return ospace.getOScriptServer();
    }



}
