/*
 * Models one module of the OScript model: it holds the module's OSpaces in a map, a list of
 * WebLingo resources and a ModuleFolder built from a path or location. OSpaces enter through
 * registerOSpace, which also adds them to the owning server. addOSpace goes further and persists
 * the change: it rewrites the fOSpaces list literal on the module's WebModule orphan object and
 * runs that orphan's dump-config script. When the module has a source folder, it also splices the
 * new list into the orphan's source file and copies the server-side ini over the source ini. The
 * source folder and the source ini file are looked up lazily and cached in fields.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.cside.util.iniFile.IniFile;
import com.weldero.hlogger.HLoggerUtils;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.livelink.ModuleInfo;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptProjectFragment;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.IWebLingoResource;
import com.weldero.oclipse.model.oscript.ModuleFolder;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.ui.util.RunScriptUtil;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.OSpaceDTO;
import com.weldero.oscript.compiler.OScriptSourceCompilerListener;
import com.weldero.oscript.compiler.VMBasedParser;
import com.weldero.oscript.compiler.ast.FeatureNode;
import com.weldero.oscript.compiler.ast.LocationNode;
import com.weldero.oscript.compiler.ast.LocationRangeNode;
import com.weldero.oscript.compiler.ast.OScriptParseTree;
import com.weldero.oscript.compiler.ast.ValueNode;
import com.weldero.oscript.export.values.ExportValue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class OScriptModule extends OScriptElement implements IOScriptModule, IResourceChangeListener
{
    private String version;
    /**
     * Keyed by the name each OSpace reports when registered; getOSpace and removeOSpace upper-case
     * the given name before looking it up.
     */
    private Map<String, IOSpace> ospaces = new HashMap<String, IOSpace>();
    private List<IWebLingoResource> webLingoResources = new ArrayList<IWebLingoResource>();
    /**
     * Set by getSourceFolder once a source folder containing this module is found; stays null
     * while none matches, so the search repeats.
     */
    private ISourceFolder sourceFolder = null;

    private ModuleFolder moduleFolder;

    /**
     * Construct a (source mode) module 
     * 
     * @param parent project fragment in which this module will sit
     * @param name module name
     * @param version module version string
     * @param modulePath - path to module source
     */
    public OScriptModule(IOScriptProjectFragment parent, String name,
	    String version, String modulePath)
    {
	this.parent = parent;
	this.name = name;
	this.version = version;
	// The ModuleFolder keeps a reference to this module, so name and parent are set before it is
	// built.
	this.moduleFolder = new ModuleFolder(this, modulePath);
    }

    public OScriptModule(IOScriptProjectFragment parent, ModuleInfo moduleInfo)
    {
	this(parent, moduleInfo.getName(), moduleInfo.getVersionString(), moduleInfo.getModulePath());
    }

    /**
     * Feature on the WebModule orphan whose value is a list literal of OSpace names;
     * persistNewOSpace and persistNewOSpaceInSource both rewrite it.
     */
    private String OSPACES_FEATURE_NAME = "fOSpaces";//$NON-NLS-1$
    /**
     * Parsed module ini; set by the ini-based constructor or loaded lazily by cacheIniFile.
     */
    private IniFile iniFile = null;
    /**
     * The <name>.ini inside the module's source folder, resolved on first call to getIniFile.
     */
    private IFile sourceIniFile = null;
    /**
     * Construct a source mode module inferring information from its module ini file
     * 
     * @param parent
     * @param iniFile
     * @param moduleLocation
     * @throws CoreException 
     */
    public OScriptModule(IOScriptProjectFragment parent, IniFile iniFile, ModuleFolder.Location moduleLocation) throws CoreException
    {
	this.parent = parent;
	this.iniFile = iniFile;
	name = iniFile.getPref("description", "moduleName");//$NON-NLS-1$ //$NON-NLS-2$
	String rawVersion = iniFile.getPref("description", "Version");//$NON-NLS-1$ //$NON-NLS-2$
	// Version must look like "digits.digits word digits"; for example "2.5 Release 3" gives groups
	// 2, 5, Release and 3, and becomes "2.5.3".
	Pattern p = Pattern.compile("(\\d+)\\.(\\d+) (\\w+) (\\d+)");//$NON-NLS-1$
	Matcher m = p.matcher(rawVersion);
	boolean matches = m.matches();
	// matches() is asserted first because replaceAll on a non-matching string returns it
	// unchanged; a malformed Version entry therefore fails here instead of being stored raw.
	Assert.isTrue(matches);
	version = m.replaceAll("$1.$2.$4");//$NON-NLS-1$

	moduleFolder = new ModuleFolder(this, moduleLocation);
    }

    /**
     * Construct a compiled mode module  
     * 
     * @param parent owning server
     * @param name module name
     * @param version module version string
     * @param moduleLocation - location of the module
     */
    public OScriptModule(IOScriptServer parent, String name,
	    String version, ModuleFolder.Location moduleLocation)
    {
	// The parent of a compiled-mode module is the server's module fragment, not the server itself.
	this.parent = parent.getModuleFragment();
	this.name = name;
	this.version = version;
	this.moduleFolder = new ModuleFolder(this, moduleLocation);
    }

    public String getVersion()
    {
	return version;
    }

    public List<IOSpace> getOSpaces()
    {
	// Copies the values into a new list so callers can change it without touching the map.
	List<IOSpace> ospaces = new ArrayList<IOSpace>();
	ospaces.addAll(this.ospaces.values());
	return ospaces;
    }

    public ModuleFolder getModuleFolder()
    {
	return moduleFolder;
    }

    public IOSpace getOSpace(String ospaceName)
    {
	return ospaces.get(ospaceName.toUpperCase());
    }

    public void addOSpace(IOSpace ospace)
    {
	// Registers in memory before persisting, so the OSpace stays registered even when persisting
	// fails; that CoreException is logged and shown, not rethrown.
	registerOSpace(ospace);
	
	try
        {
	    persistNewOSpace(ospace);
        }
        catch(CoreException cx)
        {
	    OclipsePlugin.logAndShowError("Unable to update source module's ospace list. See log for details.",cx);
        }
    }

    public void registerOSpace(IOSpace ospace)
    {
	OScriptServer server = (OScriptServer) getOScriptServer();
	ospaces.put(ospace.getName(), ospace);
	server.addOSpace(ospace);
    }

    private void persistNewOSpace(IOSpace ospace) throws CoreException
    {
	IOSpaceObject moduleOrphan = getModuleOrphan();
	// A module without a WebModule orphan has no OSpace list to update, so nothing is persisted.
	if(moduleOrphan == null) {
	    OclipsePlugin.log(String.format("Module %s contains no WebModule Orphan. Does not need to be updated.",getName()));
	    return;
	}
	IFeature ospacesList = moduleOrphan.getFeature(OSPACES_FEATURE_NAME);
	String listValue = ospacesList.getValue();
	
	// append the new ospace name to the list literal
	listValue = listValue.replaceAll("(\\{('\\w+',)*('\\w+')?)\\}", String.format("$1,'%s'}",ospace.getName().toLowerCase()));
	listValue = listValue.replace("{,'", "{'");
	
	ospacesList.setValue(listValue);
	
	// Builds the ExportValue from the feature variable's value after setValue; its string form is
	// what gets written into the source file.
	ExportValue ospacesListValue = ExportValue.factory(ospacesList.getVariable().getValue());
	OclipsePlugin.log(ospacesListValue.toString());
	
	IScriptFeature dumpConfigScript = (IScriptFeature) moduleOrphan.getFeature("0 DumpModuleConfigToFile");//$NON-NLS-1$
	RunScriptUtil.runScriptFeature(dumpConfigScript);
	
	// The source file and the source ini are written only when a source folder for this module
	// exists.
	if(getModuleSourceFolder()!=null) {
	    persistNewOSpaceInSource(moduleOrphan, ospacesListValue);
	}

    }

    /**
     * Parses the orphan's source through the VM to find where the fOSpaces value sits. It then
     * rebuilds the file line by line with that text range replaced by the new list, and copies the
     * server ini over the source ini.
     */
    private void persistNewOSpaceInSource(IOSpaceObject moduleOrphan, ExportValue ospacesListValue) throws CoreException
    {
	IProgressMonitor monitor = new NullProgressMonitor();
	IFile moduleOrphanSourceFile = getSourceFolder().getSourceFile(moduleOrphan);
	
	VMBasedParser parser = new VMBasedParser(getVM());
	OScriptParseTree parseTree;
	try {
	    parseTree = parser.parse(moduleOrphanSourceFile, new OScriptSourceCompilerListener(getOScriptServer().getEclipseProject()));
	} catch (RemoteException rx){
	    // On a remote failure, the VM's liveness is checked for the project before the error is
	    // wrapped and thrown.
	    VMRegistry.getInstance().checkVitality(getOScriptServer().getEclipseProject());
	    throw new OclipseCoreException ("Unable to create parse error log",rx);
	}
	
	StringBuffer modifiedWebmoduleSource = new StringBuffer();
	
	// Only the fOSpaces feature causes the file to be read and copied into the buffer; the buffer
	// stays empty when the feature is absent.
	for(FeatureNode feature : parseTree.getObject().getFeatures()) {
	    if(OSPACES_FEATURE_NAME.equals(feature.getName())) {
		ValueNode value = feature.getValue();
		LocationRangeNode location = value.getLocation();
		LocationNode start = location.getStart();
		LocationNode end = location.getEnd();
		
		// replace the source text between start and end with the new list value
		BufferedReader contents = null;
		try {
		    contents = new BufferedReader(new InputStreamReader(moduleOrphanSourceFile.getContents(),"UTF-8"));
		    int lineNum=1;
		    boolean cutting = false;
		    String updatedLine = "";
		    for (String line = contents.readLine(); line != null; line = contents.readLine()) {
			if(!cutting) {
			    // updatedLine is reset only outside a cut, so the prefix and new list built on the
			    // start row survive until the end row appends its tail.
			    updatedLine = line;//reset
			}
			if(lineNum==start.getRow()) {
			    cutting = true;
			    updatedLine = line.substring(0,start.getCol()-1)+ospacesListValue.toString();
			}
			if(lineNum==end.getRow()) {
			    cutting = false;
			    updatedLine += line.substring(end.getCol()-1);
			}
			// Lines strictly between the start and end rows are dropped; every emitted line ends
			// in "\n" whatever its original ending.
			if(!cutting) {
			    modifiedWebmoduleSource.append(updatedLine).append("\n");
			}
			lineNum++;
		    }
		} catch (IOException iox) {
		    throw new OclipseCoreException (iox);
		} finally {
		    if(contents != null) {
			try {
			    contents.close();
			} catch (IOException closeEx) {
			    // nothing more to do
			}
		    }
		}
	    }
	}
	// An empty buffer means no fOSpaces feature was found, and the file is left untouched.
	if(modifiedWebmoduleSource.length()==0) {
	    OclipsePlugin.log(String.format("WebModule orphan source %s contains no %s feature. Source not updated.",moduleOrphanSourceFile.getName(),OSPACES_FEATURE_NAME));
	} else {
	    try {
		InputStream modifiedWebmoduleStream = new ByteArrayInputStream(modifiedWebmoduleSource.toString().getBytes("UTF-8")); 
		// Not forced, so it fails if the workspace is out of sync with disk; local history is
		// kept.
		moduleOrphanSourceFile.setContents(modifiedWebmoduleStream, false /*force*/, true /*commit/keep history*/, monitor);
	    } catch (UnsupportedEncodingException e){
		throw new OclipseCoreException("Encoding error: Unable to save modified WebModule orphan",e);
	    }
	}
	
	IFile serverIniFile = getServerIniFile();
	// The server ini is refreshed from disk before reading so its current contents replace the
	// source ini's contents.
	serverIniFile.refreshLocal(IResource.DEPTH_ZERO, monitor);
	InputStream iniContents = serverIniFile.getContents();
	IFile sourceIniFile = getIniFile();
	sourceIniFile.setContents(iniContents, false /*force*/, true /*commit/keep history*/, monitor);
    }

    private IFile getServerIniFile() throws CoreException
    {
	IFolder moduleFolder = getModuleFolder().getFolder();
	// Server-side ini: <module name>.ini directly in the module folder.
	return moduleFolder.getFile(getName()+".ini");//$NON-NLS-1$
    }

    public IFile getIniFile() throws CoreException
    {
	if(sourceIniFile==null)
	    sourceIniFile = getModuleSourceFolder().getFile(getName()+".ini");//$NON-NLS-1$
	return sourceIniFile;
    }

    public IOSpaceObject getModuleOrphan()
    {
	// Starts from the WEBDSP::WebModule object and searches its tree for the orphan whose OSpace
	// belongs to this module.
	IOSpaceObject webModuleObject = getOScriptServer().getOSpaceObject(new ObjectName("WEBDSP::WebModule"));
	return getOrphan(webModuleObject);
    }
    
    /**
     * Depth-first search: first checks the direct orphans of parent, then recurses into child
     * objects and then orphans, in that order. Returns the first match, or null when parent is
     * null or nothing matches.
     */
    private IOSpaceObject getOrphan(IOSpaceObject parent)
    {
	if (parent != null)
	{
	    for (IOSpaceObject orphan : parent.getOrphans()) {
		if(this.equals(orphan.getOSpace().getModule()))
		    return orphan;
	    }
	    List<IOSpaceObject> children = new ArrayList<IOSpaceObject>(parent.getChildObjects());
	    children.addAll(parent.getOrphans());
	    for (IOSpaceObject child : children)
	    {
		IOSpaceObject result = getOrphan(child);
		if (result != null)
		    return result;
	    }
	}
	return null;
    }


    /* (non-Javadoc)
     * @see com.weldero.oclipse.model.oscript.IOScriptModule#addOSpaceFromBackEnd(java.lang.String)
     */
    public IOSpace addOSpaceFromBackEnd(String ospaceName) throws CoreException
    {
	OSpace ospace = null;
	IOScriptVM vm = getVM();
	OSpaceDTO ospaceDTO;
        try {
            ospaceDTO = vm.getOSpace(ospaceName);
        } catch (RemoteException e)
        {
            VMRegistry.getInstance().checkVitality(getOScriptServer().getEclipseProject());
            throw new OclipseCoreException(e);
        }
	// A null DTO from the VM means no such OSpace; null is returned and nothing is registered.
	if (ospaceDTO != null)
	{
	    ospace = getElementFactory().getOSpace(this, ospaceDTO);
	    registerOSpace(ospace);
	}
	return ospace;
    }

    public void removeOSpace(String ospaceName)
    {
	// The server is told only when the map actually held the OSpace.
	IOSpace ospace = ospaces.remove(ospaceName.toUpperCase());
	if (ospace != null) {
	    OScriptServer server = (OScriptServer) getOScriptServer();
	    server.removeOSpace(ospace);
	}
    }

    public IOSpace reloadOSpace(IOSpace oldOspace) throws CoreException
    {
	String ospaceName = oldOspace.getName();
	// If the back end no longer has the OSpace, this returns null and the OSpace stays removed.
	removeOSpace(ospaceName);
	return addOSpaceFromBackEnd(ospaceName);
    }

    public boolean hasChildren()
    {
	if (ospaces.size() == 0 && webLingoResources.size() == 0)
	    return false;
	return true;
    }

    public List<IOScriptElement> getChildren()
    {
	List<IOScriptElement> allChildren = new ArrayList<IOScriptElement>();
	allChildren.addAll(ospaces.values());
	allChildren.addAll(webLingoResources);
	return allChildren;
    }

    @Override
    public boolean equals(Object obj)
    {
	boolean isEqual = false;
	if (obj instanceof OScriptModule)
	{
	    OScriptModule module = (OScriptModule) obj;
	    // Equal when both the module name and the owning server's name match; hashCode uses the
	    // name alone, which stays consistent because equal modules share a name.
	    if (module.getName().equals(name) && module.getOScriptServer().getName().equals(getOScriptServer().getName()))
		isEqual = true;
	}
	return isEqual;
    }

    @Override
    public int hashCode()
    {
	return name.hashCode();
    }

    @Override
    public String getPathPrefix()
    {
        return "M";//$NON-NLS-1$
    }

    public boolean isCoreModule()
    {
        return false;
    }

    /*
     *  Assumes one associated source folder: the first one containing this module is cached.
     */
    public ISourceFolder getSourceFolder() throws CoreException 
    {
	if(sourceFolder != null) return sourceFolder;
	
	IOScriptModel model =  OScriptModelManager.getOScriptModel();
	// Uses contains, which relies on equals above, so a module with the same name on the same
	// server counts as this one.
	for(ISourceFolder potentialFolder : model.getSourceFolders()) {
	    List<IOScriptModule> folderModules = potentialFolder.getModules();
	    if(folderModules.contains(this)){
		sourceFolder = potentialFolder;
		return sourceFolder;
	    }
	}
	return null;
    }
    public IFolder getModuleSourceFolder() throws CoreException
    {
	ISourceFolder sourceFolder = getSourceFolder();
	if(sourceFolder ==null) return null;
	IFolder sourceFolderFolder = sourceFolder.getFolder();
	// The module's source lives in a subfolder named after the module inside the source folder.
	return sourceFolderFolder.getFolder(getName());
	
    }

    public void cacheIniFile() throws IOException, CoreException {
	// The ini is loaded once, but refreshed on every call.
	if(iniFile==null) {
	    iniFile = IniFile.getIniFile(getIniFile());
	}
	iniFile.refresh();
    }

    public void resourceChanged(IResourceChangeEvent event)
    {
	try {

	    if(event.getResource().equals(getIniFile())) {
	    }
	}
	catch(CoreException cx) {
	    OclipsePlugin.logError("");
	}
    }
    public String toString() {
	StringBuilder sb = new StringBuilder();
	try {
	    // Calls getSourceFolder, which may throw; on CoreException the stack trace is printed and
	    // whatever was appended so far is returned.
	    sb.append("Module: ").append(getName()).append(HLoggerUtils.ListToString(getOSpaces())).append("  ModuleFolder ").append(moduleFolder==null?moduleFolder:moduleFolder.getFolder()).append("  sourcefolder ").append(getSourceFolder()==null?getSourceFolder():getSourceFolder().getFolder());
	}
	catch(CoreException cx) {
	    cx.printStackTrace();
	}
	return sb.toString();
    }

}
