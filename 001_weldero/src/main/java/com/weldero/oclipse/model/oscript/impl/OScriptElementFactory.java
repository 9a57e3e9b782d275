/*
 * Builds model objects for an OScript server by asking the server's VM to create or fetch OSpaces,
 * objects and features, then wrapping the returned DTOs in OSpace, OSpaceObject and Feature
 * instances. createOSpace takes the longest path: it creates and opens the space file and names
 * its root object. It then copies KERNEL::Globals into the space as an orphan, adds Startup and
 * Documentation script features, saves the space and runs Startup. Creating an object with a
 * package name first builds a qualified ObjectName and checks that it is unused, then creates the
 * object and assigns that name. Most remote failures ask VMRegistry to check the project's VM
 * before being rethrown as OclipseCoreException.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.cside.util.StringUtils;
import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.model.oscript.PackageName;
import com.weldero.oclipse.model.oscript.ValueType;
import com.weldero.oclipse.vm.NoVMException;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.FeatureDTO;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.OSpaceDTO;
import com.weldero.oscript.OSpaceObjectDTO;
import com.weldero.oscript.ObjectID;
import com.weldero.oscript.export.ExportUtils;

import java.io.IOException;
import java.rmi.RemoteException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Creates model elements for an OScript server.
 */
public class OScriptElementFactory {

    // Constants
    private static final String EOL = System.getProperty("line.separator");
    /**
     * Name of the feature that holds the generated startup script on a new OSpace's root object;
     * createOSpace later runs this same feature.
     */
    private static final String STARTUP_SCRIPT = "Startup";
    /**
     * Name of the feature that holds the documentation-only script added to a new root object.
     */
    private static final String DOC_SCRIPT = "Documentation";
    /**
     * Object copied as an orphan into each new OSpace; its getName() value names the root feature
     * that points at the copy and also ends the copy's own name.
     */
    private static final ObjectName GLOBALS_OBJECT = new ObjectName("KERNEL::Globals");
    
    // Singleton instance
    private static final OScriptElementFactory sFactory = new OScriptElementFactory();

    /**
     * One shared instance serves every caller; the class keeps no per-instance state, only static
     * constants.
     */
    public static OScriptElementFactory getInstance() { return sFactory; }

    /**
     * Fails before any VM call when the name is invalid or the space file already exists. Returns
     * the registered OSpace; each other failure path throws instead of returning null.
     */
    public OSpace createOSpace( OScriptModule module, String ospaceName ) throws CoreException
    {
        HLogger.getLogger().trace("entered module %s OspaceName %s", module, ospaceName);
        OSpace          ospace = null;
        IOScriptServer   server    = module.getOScriptServer();
        IOScriptVM            vm    = module.getVM();

        if (!OSpace.isValidName(ospaceName)) {
            throw new OclipseCoreException("The OSpace name '" + ospaceName + "' is invalid.");
        }
        
        IFile ospaceFile = module.getModuleFolder().getOSpaceFile(ospaceName);
        
        // Refreshes first so exists() reflects the file system rather than a stale workspace view;
        // otherwise a file made outside the workspace could be missed and overwritten.
        ospaceFile.refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());
        String ospacePath = ospaceFile.getRawLocation().makeAbsolute().toOSString();

        if (ospaceFile.exists()) {
            throw new OclipseCoreException("Unable to create the OSpace. The OSpace file '"+ospacePath+"' already exists.");
        }
        
        try
        {
            int id = vm.createOSpace(ospacePath);
            // A result of 0 is taken as success; any other value leads to the "Could not create"
            // exception.
            if( id == 0 )
            {
                OSpaceDTO       ospaceDTO;
                ospaceDTO = vm.openOSpace( ospacePath, false );
                if( ospaceDTO != null )
                {
                    ospace = getOSpace( module, ospaceDTO );

                    ObjectID rootObjectID;
                    rootObjectID = new ObjectID( ospaceDTO.fRootObjectID );

                    // Registration comes before the orphan step, which throws unless
                    // server.getOSpace can find this space by its package's OSpace.
                    module.registerOSpace( ospace );

                    ObjectName name = new ObjectName( ospace, StringUtils.capitalizeFirstLetter(ospaceName) + "Root" );
                    
                    // The name is wrapped in single quotes by makeOScriptString, so for example
                    // SalesRoot is sent as 'SalesRoot'.
                    vm.setFeature(rootObjectID.getID(),"OSName",makeOScriptString(name.getName()));
                    // Records the same name on the model side, keyed by the root's ID.
                    ospace.setObjectName( rootObjectID, name );
                   
                    // Copy the KERNEL::Globals object into the new space as an orphan, so that
                    // applications built on it can use it as the basis for their globals object.
                    
                    IOSpaceObject sourceGlobalsObject = server.getOSpaceObject( GLOBALS_OBJECT );
                    // By this point the space file exists and the space is registered; throwing
                    // here does not undo either.
                    if (sourceGlobalsObject == null) {
                        throw new OclipseCoreException("Unable to find the "+GLOBALS_OBJECT+" object.", null);
                    }
                    
                    String objectName = StringUtils.capitalizeFirstLetter(ospaceName) + GLOBALS_OBJECT.getName();
                    OSpaceObject globalsOrphan = createOSpaceOrphan( (OSpaceObject) sourceGlobalsObject,
                            ospace.getPackage().getFullPackageName(),
                            objectName );
                    
                    // The new feature's value is the orphan's ID in string form, which links the
                    // root to its globals copy.
                    vm.createFeature( rootObjectID.getID(), GLOBALS_OBJECT.getName(), globalsOrphan.getID().toString() );
                   
                    // The startup script embeds the capitalized space name with its spaces
                    // removed; see getStartupScript.
                    vm.createFeature( rootObjectID.getID(), STARTUP_SCRIPT,
                            getStartupScript(StringUtils.capitalizeFirstLetter(ospaceName)) );

                    vm.createFeature( rootObjectID.getID(), DOC_SCRIPT, 
                            getDocumentationScript() );
                   
                    // Saving comes before Startup runs, so the stored space already holds the
                    // three features even if the script then fails.
                    vm.saveOSpace( rootObjectID.getID() );

                    // Any nonzero result from running Startup is treated as failure.
                    int executionResult = vm.runScriptFeature( rootObjectID.getID(), STARTUP_SCRIPT, null, false );
                    if( executionResult != 0 )
                        throw new OclipseCoreException( "Unable to execute the Startup() script in the newly created OSpace." );
                }
                else
                    throw new OclipseCoreException( "Could not open OSpace: " + ospacePath );
            }
            else
                throw new OclipseCoreException( "Could not create OSpace: " + ospacePath );
        }
        catch( IOException ex )
        {
            // RemoteException is a subclass of IOException, so remote failures from the VM calls
            // above also end up here.
            throw new OclipseCoreException( "Could not create OSpace: " + ospaceName, ex );
        }

        return ospace;
    }

    /**
     * Creates a child under parent through the parent's VM. The casts require parent to be an
     * OSpaceObject and its server to be an OScriptServer.
     */
    public OSpaceObject createOSpaceObject( IOSpaceObject parent, String objectName ) throws CoreException
    {
        HLogger.getLogger().trace("entered parent %s objectName %s", parent, objectName);
        IOScriptServer          server = parent.getOScriptServer();
        OSpaceObjectDTO     ospaceObjectDTO;

        ospaceObjectDTO = null;

        try
        {
            ospaceObjectDTO = ((OSpaceObject)parent).getVM().createOSpaceObject( parent.getID().getID(), objectName );
        }
        catch( RemoteException ex )
        {
            // The registry checks the project's VM before the error propagates to the caller.
            VMRegistry.getInstance().checkVitality( server.getEclipseProject() );
            throw new OclipseCoreException( "Could not create OSpace object", ex );
        }

        return getOSpaceObject( (OScriptServer) server, ospaceObjectDTO );
    }
    
    /**
     * With a null pkgName this behaves exactly like the two-argument overload. Otherwise the
     * qualified name is validated and must be unused before the VM is called, so a duplicate or
     * invalid name fails without creating anything.
     */
    public OSpaceObject createOSpaceObject( IOSpaceObject parent, String name, PackageName pkgName ) throws CoreException
    {
        HLogger.getLogger().trace("entered parent %s name %s packageName %s", parent, name, pkgName);
        IOScriptServer          server        = parent.getOScriptServer();
        ObjectName              objectName    = null;
        
        if ( pkgName != null ) {
            objectName = generateObjectName(pkgName, name);
            if ( objectNameExists( server, objectName ) ) {
                throw new OclipseCoreException(String.format("Object %s already exists",objectName));
            }
        }
        
        OSpaceObject  object = createOSpaceObject( parent, name );
        
        if ( pkgName != null ) {
           // The name is assigned only after the VM has created the object, because the object
           // does not exist before that.
           object.setFullyQualifiedName(objectName);
        }
        
        return object;
    }
    
    /**
     * True when the server resolves the name to any object at all.
     */
    private boolean objectNameExists( IOScriptServer   server, ObjectName  objectName  ) {        
        IOSpaceObject existingObject = server.getOSpaceObject( objectName );
        if ( existingObject != null ) {
            return true;
        }
        return false;
    }
    
    /**
     * Rejects any name containing the two characters '# and quotes names that ExportUtils cannot
     * parse as identifiers. Only the quoted form goes into the returned ObjectName.
     */
    private ObjectName generateObjectName( PackageName pkgName, String name ) throws OclipseCoreException {
        HLogger.getLogger().trace("entered packageName %s objectName %s", pkgName, name);        
        // Validate object name
        if ( name.contains("'#") ) {
            // Names containing '# are not allowed
            throw new OclipseCoreException("Invalid object name: " + name );
        }
    
        if (!ExportUtils.isParseableIdentifier( name ) ) {
            // quote if needed
            name = ExportUtils.quoteName(name);
        }
        
        return new ObjectName(pkgName,name);
    }
    

    /**
     * Creates an object that inherits from inheritedParent but sits under the root of the OSpace
     * named by pkgName. The VM receives the raw name, while the model's qualified name uses the
     * possibly quoted form from generateObjectName.
     */
    public OSpaceObject createOSpaceOrphan( OSpaceObject inheritedParent, PackageName pkgName, String name ) throws CoreException
    {
        HLogger.getLogger().trace("entered OSPaceObject %s, PackageName %s name %s  " , inheritedParent , pkgName, name);

        OSpaceObject            object;
        OSpaceObjectDTO     ospaceObjectDTO;
        ObjectName              objectName;
        IOScriptServer          server;
        IOSpace               ospace;

        // Validation runs first, so a bad name fails before any server lookup or VM call.
        objectName = generateObjectName(pkgName,name);
  
        ospaceObjectDTO = null;

        server = inheritedParent.getOScriptServer();

        // The target OSpace must already be known to the server, because its root object becomes
        // the orphan's container.
        ospace = server.getOSpace( pkgName.getOspace() );
        if( ospace == null )
        {
            throw new OclipseCoreException( String.format("OSpace %s does not exist",pkgName.getOspace()) );
        }
        
        try
        {
            ospaceObjectDTO = inheritedParent.getVM().createOSpaceOrphan( inheritedParent.getID().getID(), ospace.getRootObject().getID().getID(), name );
        }
        catch( RemoteException ex )
        {
            VMRegistry.getInstance().checkVitality( server.getEclipseProject() );
            throw new OclipseCoreException( "Could not create the Orphan OSpace object", ex );
        }

        // The qualified name is set on the wrapper after creation, as in the three-argument
        // createOSpaceObject.
        object = getOSpaceObject( (OScriptServer) inheritedParent.getOScriptServer(), ospaceObjectDTO );
        object.setFullyQualifiedName(objectName);
        return object;
    }

    /**
     * Creates the feature on the VM, then picks the wrapper subclass through getFeature.
     */
    public Feature createFeature( OSpaceObject parent, String featureName, String defaultValue ) throws CoreException
    {
        HLogger.getLogger().trace("entered parent %s featureName %s defaultvalue %s", parent, featureName, defaultValue);
        FeatureDTO         featureDTO;

        featureDTO = null;

        try
        {
            featureDTO = parent.getVM().createFeature( parent.getID().getID(), featureName, defaultValue );
        }
        catch( RemoteException ex )
        {
            VMRegistry.getInstance().checkVitality( parent.getOScriptServer().getEclipseProject() );
            throw new OclipseCoreException( "Could not create feature", ex );
        }

        return getFeature( parent, featureDTO );
    }

    /**
     * Chooses the wrapper by the DTO's value type: SCRIPT gives a ScriptFeature, STRING gives a
     * StringFeature, and every other type gives a plain Feature.
     */
    public Feature getFeature(OSpaceObject obj, FeatureDTO featureDTO) {
        Feature feature = null;
        ValueType valueType = ValueType.valueOf(featureDTO.fValueType);
        if (valueType == ValueType.SCRIPT ) {
            HLogger.getLogger().debug("New Script feature %s/%s", obj.getPath(), featureDTO.fName);
            feature = new ScriptFeature(obj, featureDTO);
        } else if (valueType == ValueType.STRING) {
            HLogger.getLogger().debug("New String feature %s/%s", obj.getPath(), featureDTO.fName);
            feature = new StringFeature(obj,featureDTO);
        } else {
            HLogger.getLogger().debug("New feature %s/%s", obj.getPath(), featureDTO.fName);
            feature = new Feature(obj, featureDTO);
        }
        return feature;
    }


    public OSpaceObject getOSpaceObject( OScriptServer server, OSpaceObjectDTO ospaceObjectDTO )
    {
        return new OSpaceObject( server, ospaceObjectDTO );
    }

    /**
     * Throws NoVMException when the server has no VM. Returns null when the VM returns no DTO for
     * the ID.
     */
    public OSpaceObject getOSpaceObject( OScriptServer server, ObjectID objectID ) throws CoreException
    {
        OSpaceObject  ospaceObject;
        OSpaceObjectDTO ospaceObjectDTO;
        IOScriptVM vm = server.getVM();
        if (vm == null) {
            throw new NoVMException();
        }

        ospaceObject = null;
        ospaceObjectDTO = null;
        try
        {
            ospaceObjectDTO = vm.getOSpaceObject( objectID.getID() );
        }
        catch( RemoteException ex )
        {
            VMRegistry.getInstance().checkVitality( server.getEclipseProject() );
            throw new OclipseCoreException( ex );
        }

        if( ospaceObjectDTO != null )
            ospaceObject = getOSpaceObject( server, ospaceObjectDTO ) ;

        return ospaceObject;
    }

    public OSpace getOSpace( OScriptModule module, OSpaceDTO ospaceDTO )
    {
        HLogger.getLogger().trace("entered");
        return new OSpace( module, ospaceDTO );
    }

    /**
     * Generates OScript source for Startup. It stores the result of .Globals.Initialize() both in
     * a local globals variable and in a $-prefixed global named after the space, then passes
     * globals.f__InitObjs to $Kernel.OSpaceUtils.InitObjects.
     */
    private String getStartupScript(String capitalizedSpaceName) {
        HLogger.getLogger().trace("entered");
        StringBuilder   sb = new StringBuilder();
       
        sb.append("/**").append(EOL);
        sb.append(" *  Content Server Startup Code").append(EOL);
        sb.append(" */").append(EOL);
        sb.append("public function Void Startup()").append(EOL);
        sb.append(EOL);
        sb.append("\t//").append(EOL);
        sb.append("\t// Initialize globals object").append(EOL);
        sb.append("\t//").append(EOL);
        sb.append(EOL);
        // Spaces are stripped so the global is a single identifier; for example "My App" produces
        // $MyApp.
        sb.append(String.format("\tObject\tglobals = $%s = .Globals.Initialize()",capitalizedSpaceName.replace(" ",""))).append(EOL);
        sb.append(EOL);
        sb.append("\t//").append(EOL);
        sb.append("\t// Initialize objects with __Init methods").append(EOL);
        sb.append("\t//").append(EOL);
        sb.append(EOL);
        sb.append("\t$Kernel.OSpaceUtils.InitObjects( globals.f__InitObjs )").append(EOL);
        sb.append(EOL);
        sb.append("end").append(EOL);

        return makeOScriptScript(sb);
    }
    
    /**
     * Produces a script whose only body is text inside an #ifdef DOC block.
     */
    private String getDocumentationScript() {
        HLogger.getLogger().trace("entered");
        StringBuilder   sb = new StringBuilder();

        sb.append("#ifdef DOC").append( EOL );
        sb.append(" This is a good place to put documentation about your OSpace." ).append( EOL );
        sb.append("#endif").append( EOL );

        return makeOScriptScript( sb );
    }
    
    
    /**
     * Changes sb in place by adding the marker before and after the text; for example X becomes
     * <LL:Script><X></LL:Script>.
     */
    private String makeOScriptScript( StringBuilder sb )
    {
        HLogger.getLogger().trace("entered");
        sb.insert( 0, "<LL:Script><" ).append( "></LL:Script>" );

        return sb.toString();
    }
    
    /**
     * Wraps the value in single quotes without escaping, so Root becomes 'Root'.
     */
    private String makeOScriptString( String value )
    {
        HLogger.getLogger().trace("entered");
        StringBuilder   sb = new StringBuilder();

        sb.append( "'" ).append( value ).append( "'" );

        return sb.toString();
    }
}
