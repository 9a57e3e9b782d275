/*
 * Models one OScript server project. It holds the work folders derived from the project's
 * properties, the content server built for the OTHome folder, the attached VM and its
 * capabilities, the registered project fragments and OSpaces, and the set of VM value pointers
 * currently owned by OScriptValue objects. The constructor sets up the folders and the content
 * server through initOnOpen only when the project is open. setVM attaches a VM, and addOSpace and
 * addProjectFragment fill the maps. reset() drops the VM and every map but keeps the folders and
 * the content server.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.cside.cs.ContentServer;
import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.LivelinkProjectProperties;
import com.weldero.oclipse.OclipseUtils;
import com.weldero.oclipse.model.oscript.Capabilities;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptModuleFragment;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOScriptProjectFragment;
import com.weldero.oclipse.model.oscript.IOScriptResourceFragment;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ModelInformationUnavailableExeption;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.model.oscript.PackageName;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.OSpaceObjectDTO;
import com.weldero.oscript.ObjectID;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class OScriptServer extends OScriptElement implements IOScriptServer
{
	/**
	 * Keyed by fragment name; adding a fragment whose name is already present replaces the earlier
	 * one.
	 */
	private Map<String, IOScriptProjectFragment> fragments = new HashMap<String, IOScriptProjectFragment>();
	private IProject project;
	private IOScriptVM vm;
	/**
	 * The same OSpaces are indexed by name here and by ID below, and addOSpace and removeOSpace
	 * keep the two maps in step; names are used exactly as the OSpaces report them.
	 */
	private Map<String, IOSpace> ospaces = new HashMap<String, IOSpace>();
	private Map<Long, IOSpace> ospacesByID = new HashMap<Long, IOSpace>();
	private IFolder workFolder;
	private IFolder ofsRootFolder;
	private IFolder scriptsFolder;
	private IFolder tempFolder;
	private IFolder otHomeFolder;
	private ContentServer contentServer = null;
	private Capabilities capabilities = null;
	private String path;
	/**
	 * Pointers of VM values that some OScriptValue still owns. A pointer appears at most once,
	 * which lets finalization delete each value on the VM only once per registration.
	 */
	private HashSet<Long> kosvalues = new HashSet<Long>(50);

	public OScriptServer(IOScriptModel model, IProject project)
			throws CoreException, IOException
	{
		this.parent = model;
		this.name = project.getName();
		this.project = project;
		// For a project named "Dev" this yields "P/Dev".
		this.path = getPathPrefix() + "/" + this.name;
		
		HLogger.getLogger().trace("OScriptServer: new OscriptServer(oscriptModel= %s,project= %s)",model.getName(),project.getName());
		// A closed project leaves all folders and the content server null until initOnOpen is
		// called.
		if (this.project.isOpen())
            initOnOpen();
        
	}
	
  public void initOnOpen() throws IOException 
  {
    LivelinkProjectProperties.removeInstance(this.project);//force the project properties to be reloaded
    LivelinkProjectProperties props = LivelinkProjectProperties.getInstance(this.project);
    
    
    // Every other folder lives under the work folder: with a work folder "work", scripts resolves
    // to "work/scripts", temp to "work/temp" and so on. These are handles that may not exist yet.
    IPath workFolderPath = props.getWorkFolderPath();
		this.workFolder = this.project.getFolder(workFolderPath);

		this.scriptsFolder = workFolder.getFolder("scripts");
		this.tempFolder = workFolder.getFolder("temp");
		this.ofsRootFolder = workFolder.getFolder("ofs");
		this.otHomeFolder = workFolder.getFolder("othome");

		// also initialize the content server
		this.contentServer = ContentServer.getContentServer(this.otHomeFolder);
		// A null content server is only logged, so getContentServer may return null, and later
		// addOSpace calls depend on this step having succeeded.
		if(contentServer == null)
		{
		   com.weldero.hlogger.HLogger.getLogger().error("can not construct contentserver for OTHome %s", this.otHomeFolder);
		} else
		{
		  com.weldero.hlogger.HLogger.getLogger().trace("contentserver created for %s", this.otHomeFolder);
			contentServer.setOscriptServer(this);
		}
		com.weldero.hlogger.HLogger.getLogger().trace("OscriptServer.initOnOpen()-->LivelinkProjectProperties--> workFolder:%s , scriptFolder:%s, tempFolder:%s,ofsRootFolder:%s, otHomeFolder:%s",
		    this.workFolder,this.scriptsFolder,this.tempFolder,this.ofsRootFolder,this.otHomeFolder);
  }

	@Override
	public boolean equals(Object obj)
	{
		boolean retval = false;

		if (this == obj) {
			retval = true;
		} else if (obj instanceof OScriptServer) {
			OScriptServer server = (OScriptServer) obj;
			// Two servers are equal when they wrap the same Eclipse project, which matches
			// hashCode below.
			retval = this.getEclipseProject().equals(server.getEclipseProject());
		}
		
		return retval;
	}

	@Override
	public int hashCode()
	{
		return this.getEclipseProject().hashCode();
	}

	@Override
	public List<IOScriptProjectFragment> getProjectFragments()
	{
		// Returns a copy in HashMap order, so callers can modify it without touching the registry.
		List<IOScriptProjectFragment> fragments = new ArrayList<IOScriptProjectFragment>();
		fragments.addAll(this.fragments.values());

		return fragments;
	}

	@Override
	public IOScriptProjectFragment getProjectFragment(String fragmentName)
	{
		return this.fragments.get(fragmentName);
	}

	@Override
	public void addProjectFragment(IOScriptProjectFragment fragment)
	{
	  HLogger.getLogger().trace("OScriptServer %s addProjectFragment(%s) ", name,fragment);
		this.fragments.put(fragment.getName(), fragment);
	}

	/**
	 * Returns the registered module fragment.
	 * 
	 * @return the module fragment, or null if none is registered
	 */
	@Override
	public IOScriptModuleFragment getModuleFragment()
	{
		return (IOScriptModuleFragment) fragments
				.get("Modules");
	}

	@Override
	public IOScriptResourceFragment getResourceFragment()
	{
		return (IOScriptResourceFragment) fragments
				.get(OScriptResourceFragment.FRAGMENT_NAME);
	}

	@Override
	public IProject getEclipseProject()
	{
		return this.project;
	}

	@Override
	public List<IOSpace> getOSpaces()
	{
		List<IOSpace> ospaces = new ArrayList<IOSpace>();
		ospaces.addAll(this.ospaces.values());

		com.weldero.hlogger.HLogger.getLogger().trace("OscriptServer.getOspaces()-> new list %d",ospaces.size());
		
		return ospaces;
	}

	@Override
	public Map<ObjectID, List<IOSpaceObject>> getOrphans()
	{
		IOScriptVM vm = this.getVM();
		// Groups every orphan of every OSpace by its parent ID; for example, orphans a and b with
		// parent 5 and orphan c with parent 9 give {5: [a, b], 9: [c]}.
		Map<ObjectID, List<IOSpaceObject>> allOrphans = new HashMap<>(271);
		try
		{

			for (IOSpace ospace : this.getOSpaces())
			{
				OSpaceObjectDTO[] orphanDTOs = vm.listOrphans(ospace.getName());
				if (orphanDTOs == null) // the VM did not provide a list of
										// orphans for this ospace
					continue;

				for (OSpaceObjectDTO orphan : orphanDTOs)
				{
					// The Parent ID is a long. The parent ID holder types for
					// the methods parent and getOrphans should be the same.
					ObjectID parentID = new ObjectID(orphan.fParentID);

					List<IOSpaceObject> orphans = allOrphans.get(parentID);
					if (orphans == null)
					{
						orphans = new ArrayList<IOSpaceObject>();
						allOrphans.put(parentID, orphans);
					}

					IOSpaceObject spaceObject = this.getElementFactory()
							.getOSpaceObject(this, orphan);
					orphans.add(spaceObject);
				}
			}
		}
		catch (RemoteException e)
		{
			// The whole result is discarded even if earlier OSpaces were listed, and the registry
			// checks whether the VM is still alive before the exception is thrown.
			VMRegistry.getInstance().checkVitality(this.getEclipseProject());
			throw new ModelInformationUnavailableExeption(
					"Unable to list the orphans in the project", e);
		}
		return allOrphans;
	}

	@Override
	public IOSpace getOSpace(String name)
	{
		// The name is upper-cased before the lookup, so only OSpaces whose reported name is upper
		// case can be found: "myspace" finds the key "MYSPACE" but never "MySpace".
		return ospaces.get(name.toUpperCase());
	}

	@Override
	public IOSpace getOSpace(long ospaceID)
	{
		// The result is returned only while a VM is attached; before setVM, or after reset, this
		// throws instead of returning.
		IOSpace retval = ospacesByID.get(Long.valueOf(ospaceID));
		if (this.vm == null) // Hack to force exception on stale server
								// connection. This is actually what we want to
								// happen.
			throw new ModelInformationUnavailableExeption();
		else
			return retval;
	}

	@Override
	public IOSpaceObject getOSpaceObject(ObjectID objectID)
	{
		IOSpaceObject obj = null;
		try
		{
			obj = getElementFactory().getOSpaceObject(this, objectID);
		}
		catch (CoreException ex)
		{
			throw new ModelInformationUnavailableExeption(
					"Unable to retrieve an OSpace object: " + objectID, ex);
		}
		return obj;
	}

	public void addOSpace(IOSpace ospace)
	{
		this.ospaces.put(ospace.getName(), ospace);
		this.ospacesByID.put(Long.valueOf(ospace.getID()), ospace);
		// Also hands the OSpace's DTO to the content server, so the argument must be an OSpace and
		// initOnOpen must have created a content server.
		this.contentServer.addOspace(((OSpace) ospace).ospaceDTO);
		com.weldero.hlogger.HLogger.getLogger().trace("OScriptServer addOspace %s",ospace.getName());
		
	}

	public void removeOSpace(IOSpace ospace)
	{
		this.ospaces.remove(ospace.getName());
		this.ospacesByID.remove(Long.valueOf(ospace.getID()));
	}

	@Override
	public ContentServer getContentServer()
	{
		return this.contentServer;
	}

	@Override
	public String getPath()
	{
		return this.path;
	}

	@Override
	public String getDisplayPath(boolean showInheritance)
	{
		return this.getName();
	}

	@Override
	public IOScriptVM getVM()
	{
		return this.vm;
	}

	/**
	 * Attaches the given VM to this server, derives its capabilities and
	 * registers the VM for this project.
	 * 
	 * @param vm
	 */
	public void setVM(IOScriptVM vm)
	{
		HLogger.getLogger().trace("OScriptServer.setVM(), VMRegistery.registerVM(project=%s)",project);
		this.vm = vm;
		// Capabilities are derived again from each newly attached VM and are cleared by reset.
		this.capabilities = new Capabilities(this.vm);
    VMRegistry.getInstance().registerVM(this.project, this.vm);
	}

	@Override
	public boolean hasChildren()
	{
		if (fragments.size() != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public List<IOScriptElement> getChildren()
	{
		List<IOScriptElement> allChildren = new ArrayList<>();
		allChildren.addAll(getProjectFragments());
		HLogger.getLogger().trace("OScriptServer.getChildren()-->fragments %d",allChildren.size());
		return allChildren;
	}

	public void reset()
	{
		HLogger.getLogger().trace("OScriptServer.reset()");
		// Folders and the content server survive a reset. Clearing kosvalues means that
		// OScriptValues created before the reset no longer delete their VM values when they are
		// finalized.
		this.vm = null;
		this.capabilities = null;
		fragments.clear();
		ospaces.clear();
		ospacesByID.clear();
		kosvalues.clear();
	}

	@Override
	public IFolder getWorkFolder()
	{
		return workFolder;
	}

	@Override
	public IFolder getOFSRoot()
	{
		return this.ofsRootFolder;
	}

	@Override
	public IFolder getScriptsFolder()
	{
		return this.scriptsFolder;
	}

	@Override
	public IFolder getTempFolder()
	{
		return this.tempFolder;
	}

	@Override
	public IFolder getOTHOMEFolder()
	{
		return this.otHomeFolder;
	}

	@Override
	public String getPathPrefix()
	{
		return "P";
	}

	@Override
	public IOScriptPackage getPackage(PackageName name)
	{
		HLogger.getLogger().trace("OScriptServer.Package(name=%s)",name);
		// Returns null when the package's OSpace is not registered; otherwise the OSpace resolves
		// the package.
		IOSpace ospace = getOSpace(name.getOspace());

		IOScriptPackage pkg = null;

		if (ospace == null)
		{
			return null;
		}
		else
		{
			pkg = ospace.getPackage(name);
		}
		return pkg;
	}

	@Override
	public IOSpaceObject getOSpaceObject(ObjectName name)
	{
		IOSpace ospace = getOSpace(name.getOspace());

		IOSpaceObject object = null;
		if (ospace == null)
		{
			return null;
		}
		else
		{
			try
			{
				// A CoreException from the OSpace becomes an unchecked
				// ModelInformationUnavailableExeption that names the object.
				object = ospace.getObjectByName(name);
			}
			catch (CoreException ex)
			{
				throw new ModelInformationUnavailableExeption(
						"Unable to retrieve an OSpace object: " + name, ex);
			}
		}
		return object;
	}

	@Override
	public IFile findFileInOTHome(String absoluteFilePath)
	{
		HLogger.getLogger().trace("OScriptServer.findFileInOTHome(%s)",absoluteFilePath);
		IFolder otHome = this.getOTHOMEFolder();
		// A file matches when its project-relative path starts with the OTHome folder's path: with
		// OTHome at "work/othome", "work/othome/config/a.ini" matches, while a file elsewhere that
		// maps to the same location does not.
		IPath otHomePath = otHome.getProjectRelativePath();

		IProject serverProject = this.getEclipseProject();
		IPath absolutePath = Path.fromOSString(absoluteFilePath);
		List<IFile> files = OclipseUtils.findProjectFilesForLocation(
				serverProject, absolutePath);
		// The first matching file in the returned list wins; the result is null when the location
		// maps to no file under OTHome.
		for (IFile file : files)
		{
			IPath path = file.getProjectRelativePath();

			if (otHomePath.isPrefixOf(path))
			{
				return file;
			}
		}
		return null;
	}

	@Override
	public Capabilities getCapabilities()
	{
		return capabilities;
	}

	@Override
	public IOScriptServer getOScriptServer()
	{
		return this;
	}

	@Override
	public boolean registerKosValue(long kos) 
	{
	  // A second registration of the same pointer is rejected with a warning and returns false, so
	  // the set still holds a single entry.
	  if (kosvalues.add(kos) == false) 
	    {
	        HLogger.getLogger().warn("%s value is already registered kos !", Long.toString(kos));
	        return false;
	    }
	    return true;
	}
  
  @Override
  public boolean unregisterKosValue(long kos) {
    // Returns true only for a pointer that is still registered, so OScriptValue.finalize deletes
    // the VM value only on the first successful unregister.
    if (kosvalues.remove(kos) == false) 
    {
        HLogger.getLogger().warn("%s kos value is not registered ! ", Long.toString (kos));
        return false;
    }
    return true;
	}

	@Override
	public boolean isKosRegistered(long kos)
	{
	  return kosvalues.contains(kos);
	}	
}
