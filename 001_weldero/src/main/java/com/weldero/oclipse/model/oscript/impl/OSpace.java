/*
 * Models one OSpace loaded in an OScript VM and keeps name, ID and package indexes for its
 * objects. The constructor builds two sets of indexes. The manual m_ maps come from walking the
 * VM's root object, its descendants and the orphans. The DTO maps come from the parallel name and
 * ID arrays in the OSpaceDTO. Both feed the same package tree, rooted at ospacePackage. Name and
 * ID lookups consult both sets, in an order that differs per method. Other operations (orphans,
 * root, lock, close, save, rename) call the project's VM live and turn RemoteException into an
 * unchecked model error after a vitality check.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.cside.cs.CSEclipseUtil;
import com.weldero.cside.cs.CSFileUtil;
import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.HLoggerUtils;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ModelInformationUnavailableExeption;
import com.weldero.oclipse.model.oscript.ObjectIDStyleName;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.model.oscript.PackageName;
import com.weldero.oclipse.vm.NoVMException;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.OScriptVMException;
import com.weldero.oscript.OSpaceDTO;
import com.weldero.oscript.OSpaceObjectDTO;
import com.weldero.oscript.ObjectID;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;

/**
 * Implements the OScript Eclipse-specific OSpace interface.
 */
public class OSpace extends OScriptElement implements IOSpace {
    
    /**
     * The OSpaceDTO object containing data for this OSpace
     */
    protected OSpaceDTO ospaceDTO;
    /**
     * Map of object names to object IDs for this OSpace.
     */
    private Map<ObjectName,ObjectID> nameMap = null;
    /**
     * Map of object IDs to object names for this OSpace.
     */
    private Map<ObjectID,ObjectName> reverseNameMap = null;
    /**
     * Map of package names to package representations.
     */
    private Map<PackageName, OScriptPackage> packageMap = null;
    /**
     * our representation of the OSpace package.
     */
    private OScriptPackage ospacePackage = null;
    
    /////map around reverse index problem
    /** Map of object names to object ID */
    private Map<ObjectName, ObjectID>  m_nameMap = null;
    /** Map of object IDs into object name  */
    private Map<ObjectID, ObjectName>  m_reverseNameMap = null;
    /** m_unKnown holds objectIDs for objects retrived by parent ID 
     * and but not added into reverseIndex */
    private Set<ObjectID> m_unknown = null;
    
    /**
     * Returns <code>true</code> if the specified OSpace name is valid, and
     * <code>false</code> otherwise.
     * @param ospaceName the name to check
     * @return <code>true</code> if the specified OSpace name is valid, and
     * <code>false</code> otherwise
     */
    public static boolean isValidName(String ospaceName) {
        boolean isValid = true;
        // The name must not be null, since String.matches would throw. The first character must be
        // a letter or underscore, and the rest may be letters, digits or underscores. For example
        // "_a1" and "Ab" pass, while "1a", "a-b" and "" fail.
        if (!ospaceName.matches("[a-z_A-Z]+[a-z_A-Z0-9]*")) { //$NON-NLS-1$
            isValid = false;
        }
        return isValid;
    }
    
    /**
     * The default constructor for an OSpace
     * @param module the module this OSpace belongs to
     * @param ospaceDTO the DTO used by this OSpace
     */
    public OSpace(IOScriptModule module, OSpaceDTO ospaceDTO) {
        // The owning module becomes this element's parent, which getModule later casts back to
        // IOScriptModule.
        parent = module;
        this.ospaceDTO = ospaceDTO;
        // A missing or blank file spec only produces a warning, and the old-format check is
        // skipped. isOldFormatOLL then keeps its initial false, which field initializers set
        // before this constructor body runs, wherever the fields are declared.
        if (ospaceDTO.fFileSpec == null || ospaceDTO.fFileSpec.trim().length()<=0) {
            HLogger.getLogger().warn("Ospace %s has No file attached !!!",new Object[]{name});
        } else {
            // This value survives construction because instance field initializers run before the
            // constructor body. It is what isOldFormat later reports.
            isOldFormatOLL = CSFileUtil.isOldOLLFile(this.ospaceDTO.fFileSpec);
            if (isOldFormatOLL) {
                CSEclipseUtil.showStatus(CSEclipseUtil.statusType.ERROR, 
                                         String.format("%s : Uses Deprecated OLL format please Import as OS files and rebuild it properly. ", 
                                                       ospaceDTO.fFileSpec.trim()), 
                                         null);
            }
        }
        // The canonical upper-case name is set before processNameList, which passes getName() to
        // the VM for the root and orphan queries.
        name = ospaceDTO.getName().toUpperCase();
        // Order matters here. processNameList creates packageMap and ospacePackage, so
        // generatePackageMap only adds to them. The DTO-based name maps are built afterwards.
        processNameList();
        if (ospaceDTO.getObjectNames().length <=0) {
            HLogger.getLogger().debug("Ospace %s has empty object name list!!!",new Object[]{name});
        }
        // The DTO maps are built after the manual ones. The lookups keep both and choose between
        // them per method.
        generateNameMap();
        generatePackageMap();
    }

    /**Add missing data into name map */
    private void processNameList() {
        // All four structures are created before any VM call. After construction the m_ maps are
        // therefore never null, even when the VM or the root object is missing and the method
        // returns early.
        m_nameMap = new HashMap<ObjectName,ObjectID>();
        m_reverseNameMap = new HashMap<ObjectID,ObjectName>();
        m_unknown = new HashSet<ObjectID>();
        packageMap = new HashMap<PackageName, OScriptPackage>();
        // The OSpace's own package uses the OSpace name and has no parent package. Every package
        // added later hangs beneath it.
        PackageName packageName = PackageName.getPackageName(getName());
        ospacePackage = new OScriptPackage(this, null, packageName);
        packageMap.put(packageName, ospacePackage);
        
        try {
            IOScriptVM vm = getVM();
            if (vm == null) {
                HLogger.getLogger().error(" Null VM for Ospace %s",new Object[]{getName()});
                return;
            }
            // The root ID is taken from the DTO's fRootObjectID rather than from the root object
            // returned by the VM.
            ObjectID rootObjectID = new ObjectID(this.ospaceDTO.fRootObjectID);
            OSpaceObjectDTO rootObjectDTO = null;
            rootObjectDTO = vm.getRootOSpaceObject(getName());
            if (rootObjectDTO == null) {
                HLogger.getLogger().error(" Null root object for Ospace %s",new Object[]{getName()});
                return;
            }
            HLogger.getLogger().debug(" rootObjectDTO.fName=%s, rootObjectID=%s ,parentID=%s ", new Object[]{rootObjectDTO.fName,rootObjectID,Long.toHexString(rootObjectDTO.fParentID)});        
            // A temporary or unnamed root is only recorded as unknown. Its children and the
            // orphans are then never walked, so the manual maps stay empty.
            if (rootObjectDTO.fTemp || rootObjectDTO.fName==null || rootObjectDTO.fName.length()==0) {
                HLogger.getLogger().error("processNameList found unknown root node %s !",new Object[]{Long.toHexString(rootObjectDTO.fObjectID)});
                m_unknown.add(rootObjectID);
            } else {
                // The root's stored name comes from getObjectName. It is qualified with parent
                // names only when getRawName finds an in-space parent chain.
                String rawName = getObjectName(rootObjectDTO,vm);
                addObjectNameToPackageMap(rawName);
                ObjectName oname = new ObjectName(this, rawName);
                m_nameMap.put(oname, rootObjectID);
                m_reverseNameMap.put(rootObjectID, oname);
                // Descendants are indexed before orphans. When two objects yield the same name,
                // the later put replaces the ID in m_nameMap. m_reverseNameMap keeps both IDs
                // pointing at that name.
                parseChildren(rootObjectDTO,vm);
                //add the orphans into m_nameMap and m_reverseNameMap as well
                parseOrphans(vm);
            }
        }
        catch(RemoteException ex) {
            // Any RemoteException during the walk aborts construction with an unchecked exception,
            // after asking the registry to check the VM's state.
            VMRegistry.getInstance().checkVitality(getOScriptServer().getEclipseProject());
            throw new ModelInformationUnavailableExeption(
                "Unable to retrieve the root object", ex);
        }
        // This logs the counts of manually indexed names and unknown IDs next to the DTO's name
        // count, to compare the two sources.
        HLogger.getLogger().debug(" processNameList got names(%d) and unknown(%d) DTO name(%d)  ", 
                                  new Object[]{m_nameMap.size(),m_unknown.size(),ospaceDTO.fObjectNames.length});
        
    }/*End of processNameList()*/

    /**
     * Parse the Children recursively and add their names to the manual maps
     * @param parent ObjectDTO of start point
     * @param vm virtual machine to query
     * @throws RemoteException
     */
    private void parseChildren(OSpaceObjectDTO parent,IOScriptVM vm) throws RemoteException {
        
         // Each call makes one VM round trip for the direct children of the given object, and then
         // recurses per child.
         OSpaceObjectDTO childDTOs[] = vm.listChildren(parent.fObjectID);
         if (childDTOs != null) {
             for (OSpaceObjectDTO childDTO:childDTOs){
                 ObjectID childObjectID = new ObjectID(childDTO.fObjectID);
                 // Temporary or unnamed children go to m_unknown, and their subtrees are not
                 // visited at all. Only named children flagged fHasChildren are recursed into.
                 if (childDTO.fTemp || childDTO.fName == null || childDTO.fName.length() == 0) {
                     m_unknown.add(childObjectID);
                 } else {
                     // Each named child is registered in the package tree and in both manual maps
                     // under its qualified name.
                     String rawName = getObjectName(childDTO, vm);
                     addObjectNameToPackageMap(rawName);
                     ObjectName oname = new ObjectName(this, rawName);
                     m_nameMap.put(oname, childObjectID);
                     m_reverseNameMap.put(childObjectID, oname);
                     if (childDTO.fHasChildren) {
                         parseChildren(childDTO, vm);
                     }
                 }
             }
         } else {
             HLogger.getLogger().trace("parseChildren ObjectDTO.fName=%s : null children ",
                                       new Object[]{parent.fName});
         }
     }
    
     /** Retrieve a name of an object which might be child node or might have multiple parent hierarchy
      * @param objectDTO whose name needs calculation
      * @param vm virtual machine to execute
      * @return rebuilt name if possible
      */
     private String getObjectName(OSpaceObjectDTO objectDTO, IOScriptVM vm){
         // Only the parent chain is resolved here. The object's own fName is appended after it
         // with "::".
         String parentName = getRawName(objectDTO.fParentID,vm);
         if (parentName == null) {
             // With no resolvable parent the bare name is used. For example, an object whose
             // parent is the root is stored under just its own fName.
             return objectDTO.fName;
         }else {
             // A parent path "A::B" and an object named "C" give "A::B::C".
             return String.format("%s::%s", parentName,objectDTO.fName);
         }
     }

    /** get the raw name of parent object to build the object name
    * @param parentID
    * @param vm
    * @return parentName, else null
    */
    private String getRawName(long parentID,IOScriptVM vm) {
        try {
            // The chain stops at a zero ID or at this OSpace's root. It also stops when the bits
            // above the lowest 24 of the ID differ from this OSpace's global ID, meaning the
            // object is in another space. A null result makes the caller use the bare name.
            if (parentID == 0 ||parentID == ospaceDTO.fRootObjectID){
                return null;
            }
            else if ((parentID >> 24) != ospaceDTO.fGlobalID) {
                //object is not inside my space
                return null;
            }
            else {
                // Each step of the walk fetches one ancestor from the VM, so deep objects cost
                // several remote calls.
                OSpaceObjectDTO parentDTO = vm.getOSpaceObject(parentID);
                if (parentDTO == null) {
                    HLogger.getLogger().info(" getRawName: Object for %s doesnot exists !!",new Object[]{Long.toHexString(parentID)});
                    return null;
                } else if (parentDTO.fParentID == 0) {
                    // A parent that itself has no parent is the top of the chain and contributes
                    // no name segment.
                    return null;
                } else {
                    OSpaceObjectDTO grandParentDTO = vm.getOSpaceObject(parentDTO.fParentID);
                    // When the grandparent is topmost, the parent's name starts the path. For
                    // example, C under B under A, where A's parent is 0, gives "B" here and "B::C"
                    // from getObjectName.
                    if (grandParentDTO.fParentID == 0){
                        return parentDTO.fName;
                    } else {
                        // Otherwise the method recurses on the grandparent ID and prefixes its
                        // path. A null from the deeper level, such as reaching the root, leaves
                        // just the parent's name.
                        String parent = getRawName(parentDTO.fParentID,vm);
                        if (parent == null) {
                            return parentDTO.fName;
                        } else {
                            return String.format("%s::%s", parent,parentDTO.fName);
                        }
                    }
                }
            }
        }catch(RemoteException e) {
            // Remote failures during name building are logged and degrade to an unqualified name
            // instead of aborting the walk.
            HLogger.getLogger().error(e);
            return null;
        }
    }
    
    /** Adds the orphan objects of this OSpace, and their children, to the manual maps.
     * @param vm virtual machine to query
     * @throws RemoteException
    */
    private void parseOrphans(IOScriptVM vm) throws RemoteException {
        
        // Orphans are fetched by OSpace name and indexed like the root's descendants, including
        // recursion into their children.
        OSpaceObjectDTO orphanDTOs[] = vm.listOrphans(getName());
        if (orphanDTOs == null) {
            HLogger.getLogger().trace("parseOrphans Ospace.fName=%s -- null orphans",new Object[]{getName()});
            return;
        }
        for (OSpaceObjectDTO orphanDTO:orphanDTOs){
            ObjectID orphanObjectID = new ObjectID(orphanDTO.fObjectID);
            // Unusable orphans are logged as errors and tracked as unknown. Their children are not
            // indexed.
            if (orphanDTO.fTemp || orphanDTO.fName==null || orphanDTO.fName.length()==0) {
                HLogger.getLogger().error(" indexorphan found unknown child node %s !",new Object[]{Long.toHexString(orphanDTO.fObjectID)});
                m_unknown.add(orphanObjectID);
            } else {
                String rawName = getObjectName(orphanDTO,vm);
                addObjectNameToPackageMap(rawName);
                ObjectName oname = new ObjectName(this,rawName);
                m_nameMap.put(oname, orphanObjectID);
                m_reverseNameMap.put(orphanObjectID, oname);
                if (orphanDTO.fHasChildren) {//index Orphan Children recursivly
                    parseChildren(orphanDTO,vm);
                }
            }
        }
    }/*End of parseOrphans(IOScriptVM vm)*/

    /**
     * Generates the nameMap.
     */
    private void generateNameMap() {
        // These maps are rebuilt from scratch. Any earlier content is discarded.
        nameMap = new HashMap<ObjectName, ObjectID>();
        reverseNameMap = new HashMap<ObjectID, ObjectName>();
        // The trace flag is read once. The StringBuffer is only allocated and filled when tracing
        // is on, so the common path builds no debug string.
        boolean traceEnabled = HLogger.getLogger().willTrace();
        StringBuffer sb = traceEnabled?new StringBuffer("OspaceNameMap"):null;
        // Names and IDs are parallel arrays matched by index. Name i maps to ID i, and the ID
        // array must be at least as long as the name array. Duplicate names keep the last ID in
        // nameMap.
        for (int i=0; i< ospaceDTO.getObjectNames().length;i++) {
            ObjectName objectName=new ObjectName(this, ospaceDTO.getObjectNames()[i]);
            // Unlike the manual walk, these IDs are built with the OSpace passed in.
            ObjectID id = new ObjectID(this, ospaceDTO.getObjectIDs()[i]);
            if(sb != null) {
                sb.append(objectName.toString()).append(":").append(id.toString()).append(", ");
            }
            nameMap.put(objectName, id);
            reverseNameMap.put(id, objectName);
        }
        if(traceEnabled){
            HLogger.getLogger().trace("ospace=%s:#%s generateNameMap()->%s",getName(),
                                  Long.toHexString(getID()) ,sb.toString());
        }
    }/*End of generateNameMap(...)*/
    
    /**
     * Generates the map of OScriptPackage objects in this OSpace.
     */
    private void generatePackageMap() {
        // In normal construction processNameList has already created both the map and the root
        // package, so these two guards do nothing.
        if(packageMap == null) {
            packageMap = new HashMap<PackageName, OScriptPackage>();
        }
        if(ospacePackage == null) {
            //not sure if we need to generate the ospace package here, or not,
            //as may need to generate the map of OSpaces in the module
            //first, after constructing the OSpace objects.
            PackageName packageName = PackageName.getPackageName(getName());
            ospacePackage = new OScriptPackage(this, null, packageName);
            packageMap.put(packageName, ospacePackage);
        }
        
        // Every DTO name is also registered in the package tree. Names already added by the manual
        // walk just reach the same packages again.
        for (String rawName:ospaceDTO.getObjectNames()) {
            addObjectNameToPackageMap(rawName);
        }
        if(HLogger.getLogger().willTrace()){
            StringBuffer sb = new StringBuffer("");
            for (PackageName n:packageMap.keySet()) {
                sb.append(n.toString()).append(", ");
            }
            HLogger.getLogger().trace("ospace %s generatePackageMap()  -> %s",new Object[]{getName(), sb.toString()});
        }
    }/*End of generatePackageMap(...)*/

    /** add rawName to packageMap
    * @param rawName
    */
    private void addObjectNameToPackageMap(String rawName) {
        // The object is added to the package that its ObjectName reports, and any missing packages
        // on that path are created first.
        ObjectName objectName=new ObjectName(this, rawName);
        PackageName packageName = objectName.getPackage();
        OScriptPackage pkg = addPackageToMap(packageName);
        pkg.addObject(objectName);
    }

    
    /**
     * Adds the specified <code>packageName</code> to the map, including any
     * parent packages.
     * @param packageName the packageName to add to the map
     * @return the corresponding OScriptPackage object
     */
    private OScriptPackage addPackageToMap(PackageName packageName) {
        // Packages are cached by full name, so each package is created once and repeated names
        // reuse it.
        OScriptPackage pkg = packageMap.get(packageName);
        if(pkg == null) {
            OScriptPackage parentPackage;
            // Missing parents are created first, recursively, so a new package always has its
            // parent in the map. A package with no parent hangs directly under ospacePackage.
            if(packageName.hasParent()) {
                //recurse...
                PackageName parentPackageName = packageName.getParent();
                parentPackage = addPackageToMap(parentPackageName);
            }
            else {
                //just add it to the ospace..
                parentPackage = ospacePackage;
            }
            // The new package is stored only after its parent exists. For a three-level name, the
            // top level is created first, then the middle, then this one.
            pkg = new OScriptPackage(this, parentPackage, packageName);
            packageMap.put(packageName, pkg);
        }
        return pkg;
    }

    /**{@inheritDoc}
     */
    @Override
    public List<String> getRequiredOSpaces() {
        List<String> requiredOSpacesList;
        String[] requiredOSpaces = ospaceDTO.getRequiredOSpaces();
        // A non-empty array is wrapped by Arrays.asList, which gives a fixed-size list backed by
        // the DTO array. A null or empty array gives a new, modifiable empty ArrayList.
        if (requiredOSpaces != null && requiredOSpaces.length > 0) {
            requiredOSpacesList = Arrays.asList(requiredOSpaces);
        }else {
            requiredOSpacesList = new ArrayList<String>();
        }
        HLogger.getLogger().trace("getRequiredOspaces(%s) returns %s", 
                                  new Object[]{ospaceDTO.getName(),
                                               HLoggerUtils.ListToString(requiredOSpacesList)});
        return requiredOSpacesList;
    }
    
    /**{@inheritDoc}
     */
    @Override
    public long getID() {
        // The OSpace's identity is the DTO's global ID. equals and hashCode use the same value.
        return ospaceDTO.getGlobalID();
    }

    /**{@inheritDoc}
     */
    @Override
    public IOScriptModule getModule() {
        return (IOScriptModule)getParent();
    }

    /**{@inheritDoc}
     */
    @Override
    public IOSpaceObject getRootObject() {
        IOSpaceObject rootObject = null;
        OSpaceObjectDTO rootObjectDTO = null;
        try {
            // The root is fetched from the VM on every call and is not cached. A null DTO makes
            // this method return null.
            rootObjectDTO = getVM().getRootOSpaceObject(getName());
        }
        catch(RemoteException ex) {
            VMRegistry.getInstance().checkVitality(getOScriptServer().getEclipseProject());
            throw new ModelInformationUnavailableExeption(
                "Unable to retrieve the root object", ex);
        }
        if(rootObjectDTO != null) {
            // The element factory turns the DTO into a model object bound to this OSpace's server.
            rootObject = getElementFactory().getOSpaceObject((OScriptServer) getOScriptServer(), rootObjectDTO);
        }
        HLogger.getLogger().trace("GetRootObject(%s) returns %s ", new Object[]{getName(),rootObject});
        return rootObject;
    }

    @Override
    public IOSpaceObject getGlobalsObject() {
        // The globals object is the first orphan whose inherited parent equals the server's
        // KERNEL::Globals object. Null is returned when no orphan matches.
        IOSpaceObject kernelGlobals = getOScriptServer().getOSpaceObject(new ObjectName("KERNEL::Globals")); //$NON-NLS-1$
        for(IOSpaceObject orphan : getOrphans()) {
            if(kernelGlobals.equals(orphan.getInheritedParent())) {
                return orphan;
            }
        }
        return null;
    }
    
    /**{@inheritDoc}
     */
    @Override
    public List<IOSpaceObject> getOrphans() {
        List<IOSpaceObject> orphans = new ArrayList<IOSpaceObject>();
        try {
            IOScriptVM vm = getVM();
            if(vm != null) {
                // Every call queries the VM again, so the result reflects the current orphans
                // rather than those indexed at construction.
                OSpaceObjectDTO[] orphanDTOs = vm.listOrphans(getName());
                HLogger.getLogger().trace("received Ospace %s orphans from vm %s",
                                          new Object[]{ospaceDTO.fName,
                                                       HLoggerUtils.arrayToString(orphanDTOs)});
                if(orphanDTOs != null) {
                    for(OSpaceObjectDTO orphan : orphanDTOs) {
                        orphans.add(getElementFactory().getOSpaceObject((OScriptServer) getOScriptServer(), orphan));
                    }
                }
            }
            else {
                // Without a VM the error is only logged, and an empty list is returned instead of
                // throwing.
                OclipsePlugin.logError("Unable to retrieve list of orphans. Is the OScriptVM running?");
            }
        }
        catch(RemoteException ex) {
            VMRegistry.getInstance().checkVitality(getOScriptServer().getEclipseProject());
            throw new ModelInformationUnavailableExeption(
                "Unable to retrieve the list of orphans", ex);
        }
        return orphans;
    }

    /**{@inheritDoc}
     */
    @Override
    public boolean isReadOnly() {
        // This reads the DTO flag, which setIsReadOnly keeps in step with the VM.
        return ospaceDTO.isReadOnly();
    }
    
    /**{@inheritDoc}
     */
    @Override
    public void setIsReadOnly(boolean readOnly) {
        // Asking for the current state makes no VM call.
        if(readOnly == ospaceDTO.fReadOnly) {
            return;
        }
        try {
            // The VM is locked or unlocked first. The cached flag changes only if that call
            // returns normally, so a failure leaves the old value in place.
            getVM().lockUnlockOSpace(getName(), readOnly);
            ospaceDTO.fReadOnly = readOnly;
        }
        catch(RemoteException e) {
            VMRegistry.getInstance().checkVitality(getOScriptServer().getEclipseProject());
            throw new ModelInformationUnavailableExeption(
                MessageFormat.format("Error {0} OSpace ''{1}''.",
                    readOnly ? "locking" : "unlocking", getName()), e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**{@inheritDoc}
     */
    @Override
    public void close() {
        HLogger.getLogger().trace("entered");
        try {
            // getAndValidateVM signals a missing VM with NoVMException. A VM-side
            // OScriptVMException is wrapped unchanged in a RuntimeException, while the other two
            // failures become model errors.
            getAndValidateVM().closeOSpace(getName());
        }
        catch (OScriptVMException e) {
            throw new RuntimeException(e);
        }
        catch (NoVMException e) {
            throw new ModelInformationUnavailableExeption("Could not close OSpace", e); //$NON-NLS-1$
        }
        catch (RemoteException e) {
            VMRegistry.getInstance().checkVitality(getOScriptServer().getEclipseProject());
            throw new ModelInformationUnavailableExeption("Could not close OSpace", e); //$NON-NLS-1$
        }
    }

    /**
     * Saves this OSpace on the OScriptVM.
     */
    @Override
    public void save() throws CoreException {
        HLogger.getLogger().trace("Ospace.save() for %s", new Object[]{getName()});
        IOScriptVM vm = getAndValidateVM();
        try{
            // The save is addressed by the root object's numeric ID, which getRootObject fetches
            // from the VM first.
            vm.saveOSpace(getRootObject().getID().getID());
        }catch(RemoteException ex){
            VMRegistry.getInstance().checkVitality(getOScriptServer().getEclipseProject());
            throw new  OclipseCoreException("Unable to save the OSpace", ex);
        }
    }

    /**{@inheritDoc}
     */
    @Override
    public String getName() {
        //uppercase for a canonical name
        if(name == null){
            // This is a lazy fallback when name is unset. It gives the same upper-case form that
            // the constructor stores.
            name = ospaceDTO.getName().toUpperCase();
            HLogger.getLogger().debug("Ospace %s getName found name null ",new Object[]{name});
        }
        return name;
    }
    
    /**{@inheritDoc}
     */
    @Override
    public boolean hasChildren() {
        // An OSpace always reports children, because getChildren always includes the root entry.
        return true;
    }

    /**
     * Returns the children for this OSpace, which consist
     * of all orphan objects and the root object of this OSpace.
     * @return the orphan objects and the root object in this OSpace
     */
    @Override
    public List<IOScriptElement> getChildren() {
        // The argument array is built before the log call, whatever the trace level. The root and
        // orphans are therefore fetched from the VM here, and then fetched again below.
        HLogger.getLogger().trace("getchildren(%s)rootobject %s  orphans %s  ",
                                  new Object[]{getName(),this.getRootObject(),this.getOrphans()});
        List<IOScriptElement> allChildren = new ArrayList<IOScriptElement>();
        // Orphans come first, then the root as the last element, even when getRootObject returned
        // null.
        allChildren.addAll(getOrphans());
        allChildren.add(getRootObject());
        return allChildren;    
    }/*End of getChildren()*/

    /**{@inheritDoc}
     */
    @Override
    public String getPathPrefix() {
        // The fixed path prefix for OSpace elements is "O".
        return "O"; //$NON-NLS-1$
    }

    /**{@inheritDoc}
     */
    @Override
    public ObjectName getFullyQualifiedObjectName(IOSpaceObject object) {
        ObjectID objectID = object.getID();

        // The DTO reverse map is tried first and the manual one second. Only when both miss is a
        // name synthesized.
        ObjectName objectName = reverseNameMap.get(objectID);
        if(objectName == null) {
            if (m_reverseNameMap != null){
                objectName = m_reverseNameMap.get(objectID);
                if (objectName != null) {
                    HLogger.getLogger().debug(" get ObjectName from m_reverseNameMap for object %s ,ospace %s -->%s",
                                              new Object[]{object.getName(),getName(),objectName});
                    return objectName;
                }
            }
            // A temporary object gets an ID-based name. Any other object gets a plain name built
            // from its own simple name, without a parent path, and a warning is logged.
            if(object.isTemp()) {
                objectName = new ObjectIDStyleName(this, objectID);
                HLogger.getLogger().debug("OldStyle ObjectName creation for object %s ,ospace %s -->%s",
                                          new Object[]{object.getName(),getName(),objectName});
            }else{
                objectName = new ObjectName(this, object.getName());
                HLogger.getLogger().warn("Force ObjectName creation for object %s ,ospace %s -->%s",
                                         new Object[]{object.getName(),getName(),objectName});
            }
        }
        return objectName;
    }

    /**{@inheritDoc}
     */
    @Override
    public IOSpaceObject getObjectByName(ObjectName objectName) throws CoreException {
        // A name unknown to both name maps gives null. A known ID is turned into a model object by
        // the element factory.
        ObjectID objectID = getObjectIDByName(objectName);
        if(objectID == null) {
            HLogger.getLogger().error("OSpace %s getObjectByName(%s)--> null as name not in map",
                                      new Object[]{getName(),objectName});
            return null;
        } else {
            OScriptElementFactory elementFactory = getElementFactory();
            IOSpaceObject object = elementFactory.getOSpaceObject((OScriptServer) getOScriptServer(), objectID);
            return object;
        }
    }

    /**{@inheritDoc}
     */
    @Override
    public ObjectID getObjectIDByName(ObjectName objectName) {
        // The DTO map takes precedence. m_nameMap is consulted only when it has no entry for the
        // name.
        ObjectID result = nameMap.get(objectName);
        if (result == null){
            if (m_nameMap != null) {
                result = m_nameMap.get(objectName);
            }
            if (result != null) {
                HLogger.getLogger().debug("getObjectIDByName(%s) for ospace %s found only in manual nameMap",objectName,name);
            }
        }
        return result;
    }
    
    /**{@inheritDoc}
     */
    @Override
    public IOScriptElement getPackageParent() {
        // The package-tree queries below delegate to the OSpace's own root package.
        return ospacePackage.getPackageParent();
    }

    /**{@inheritDoc}
     */
    @Override
    public boolean hasPackageChildren() {
        return ospacePackage.hasPackageChildren();
    }

    /**{@inheritDoc}
     */
    @Override
    public List<IOScriptElement> getPackageChildren() {
        return ospacePackage.getPackageChildren();
    }

    /**{@inheritDoc}
     */
    @Override
    public IOSpace getOSpace() {
        return this;
    }

    /**{@inheritDoc}
     */
    @Override
    public IOScriptPackage getSubPackage(String subPackageName) {
        return ospacePackage.getSubPackage(subPackageName);
    }

    /**{@inheritDoc}
     */
    @Override
    public PackageName getFullPackageName() {
        return ospacePackage.getFullPackageName();
    }

    /**{@inheritDoc}
     */
    @Override
    public IOSpaceObject getObjectByFilename(IFile file) {
        return ospacePackage.getObjectByFilename(file);
    }

    /**{@inheritDoc}
     */
    @Override
    public void setObjectName(IOSpaceObject object, ObjectName objectName) {
        setObjectName(object.getID(), objectName);
    }
    
    /**
     * Sets an object's name in the virtual machine, maintains the internal
     * indexes (nameMap, reverseNameMap, etc.) internally by the {@link OSpace}.
     * Does not do anything regarding the corresponding file, or Eclipse
     * resource, updating of which must be handled (possibly indirectly) by
     * the caller to ensure consistency.
     * 
     * @param objectID the objectID for which to set the name.
     * @param objectName the object's new name.
     */
    public void setObjectName(ObjectID objectID, ObjectName objectName) {
        // The trace label "old name" logs getName(), which is the OSpace's name, not the object's
        // previous name.
        HLogger.getLogger().trace("setObjectName(%s,%s) old name %s",objectID,objectName,getName());

        // The VM is obtained directly from the registry, not through getVM, using the server's
        // Eclipse project.
        IOScriptVM vm = VMRegistry.getInstance().getVM(getOScriptServer().getEclipseProject());
        String rawName = objectName.getRawName();
        try {
            // set in VM and the internal indexes
            vm.setObjectName(objectID.getID(), rawName);
            // The old name is dropped from the DTO maps and, when the object was indexed there,
            // from the manual m_ maps, which then record the new name too.
            ObjectName oldName = reverseNameMap.get(objectID);
            if (oldName != null) {
                // The two-argument remove deletes the entry only if the old name still maps to
                // this ID. Another object that now owns that name keeps its entry.
                nameMap.remove(oldName, objectID);
            }
            ObjectName oldManualName = m_reverseNameMap.get(objectID);
            // The manual maps are rewritten only for objects they already indexed. Objects known
            // only from the DTO stay out of them.
            if (oldManualName != null) {
                m_nameMap.remove(oldManualName, objectID);
                m_nameMap.put(objectName, objectID);
                m_reverseNameMap.put(objectID, objectName);
            }
            // The DTO maps always receive the new name. put on reverseNameMap replaces the old
            // name for this ID.
            nameMap.put(objectName,objectID);
            reverseNameMap.put(objectID,objectName);
            // The new name is also registered in the package tree, creating its package if needed.
            addObjectNameToPackageMap(rawName);
        }catch(RemoteException rx){
            VMRegistry.getInstance().checkVitality(getOScriptServer().getEclipseProject());
            // A VM failure is logged and rethrown, so callers learn that the rename failed.
            OclipsePlugin.log(rx);
            throw new ModelInformationUnavailableExeption("Unable to set the object name", rx);
        }
    }

    /**{@inheritDoc}
     */
    @Override
    public IOScriptPackage getPackageForObject(IOSpaceObject object) {
        ObjectName objectName = getFullyQualifiedObjectName(object);
        // ID-style names carry no package path, so the object's OSpace root package is used
        // instead. This gives null if the object has no OSpace.
        if(objectName instanceof ObjectIDStyleName) {
            HLogger.getLogger().debug("ObjectName %s is old style, use ospace package name for package", objectName);
            return object.getOSpace() == null ? 
                        null : object.getOSpace().getPackage();
        }
        PackageName packageName = objectName.getPackage();
        // The lookup may return null when the name's package was never added to packageMap.
        return packageMap.get(packageName);
    }

    @Override
    public IOScriptPackage getPackage() {
        return ospacePackage;
    }
    
    @Override
    public IOScriptPackage getPackage(PackageName packageName) {
        // Gives null for a package name never added by the name scans, renames or addPackage.
        return packageMap.get(packageName);
    }

    @Override
    public Set<ObjectName> getObjectNames() {
        // The set comes from the root package, which holds the object names registered on it.
        return ospacePackage.getObjectNames();
    }

    @Override
    public IFolder getFolder() throws CoreException{
        // Without a module source folder there is no OSpace folder, and null is returned.
        IFolder moduleFolder = getModule().getModuleSourceFolder();
        if(moduleFolder == null){
            return null;
        }
        //folder name is in upper case for ospace
        IFolder ospaceFolder = moduleFolder.getFolder(getName());
        // The returned IFolder is a workspace handle named after the upper-case OSpace name. The
        // folder need not exist on disk.
        return ospaceFolder;
    }/*End of getFolder()*/
    
    @Override
    public IFile getOLLFile() {
        // The OSpace file is found by the upper-case OSpace name in the module folder.
        return getModule().getModuleFolder().getOSpaceFile(getName());
    }

    /** Is this loaded into VM */
    private boolean installed = false;
    /** Whether the attached file uses the deprecated OLL format */
    private boolean isOldFormatOLL = false;

    /**{@inheritDoc}
     */
    @Override
    public boolean isInstalled() {
        // installed starts false and changes only through setInstalled.
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public Map<PackageName, OScriptPackage> getPackageMap() {
        // The live map is returned, so callers' changes alter this OSpace's package index.
        return packageMap;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class equality is required, so a subclass instance never equals an OSpace even
        // with the same global ID.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final OSpace other = (OSpace) obj;
        long id = this.getID();
        if (id != other.getID()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long id = this.getID();
        // The long ID is folded to an int, matching Long.hashCode. For example, ID 0x100000002
        // gives 0x100000003, whose low int is 3, so the hash is 31 + 3 = 34.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }
    
    @Override
    public boolean addPackage(OScriptPackage subpackage) {
        // Any package already stored under the same full name is replaced. The method always
        // reports true.
        packageMap.put(subpackage.getFullPackageName(), subpackage);
        return true;
    }

    public ObjectName getObjectNameByID(ObjectID objectID) {
        // The DTO reverse map is checked first and the manual one second. An ID-style name is the
        // last fallback, so the result is never null.
        ObjectName objectName = reverseNameMap.get(objectID);
        if(objectName == null) {
            if (m_reverseNameMap != null){
                 objectName = m_reverseNameMap.get(objectID);
            }
            if(objectName == null) {
                objectName = new ObjectIDStyleName(this, objectID);
            }
        }
        return objectName;
    }

    /**{@inheritDoc}
     */
    @Override
    public ObjectName getFQNFromObjectID(ObjectID objectID) {
        // The manual map takes precedence over the DTO map, the reverse of getObjectNameByID. An
        // ID-style name is again the fallback.
        ObjectName objectName = m_reverseNameMap.get(objectID);
        if (objectName == null) {
            objectName = reverseNameMap.get(objectID);
            if(objectName == null) {
                objectName = new ObjectIDStyleName(this, objectID);
            }
        }
        return objectName;
    }

    @Override
    public boolean isOldFormat() {
        // Reports the flag set in the constructor from the file spec. It is false when no file is
        // attached.
        return isOldFormatOLL;
    }
}/*End of class OSpace*/
