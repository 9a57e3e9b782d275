package com.weldero.oclipse.model.oscript;

import com.weldero.cside.cs.ContentServer;
import com.weldero.oscript.ObjectID;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;

/**
 * Model of one OScript server; getEclipseProject returns the Eclipse project it is tied to, which
 * the adapter factory relies on.
 */
public interface IOScriptServer extends IOScriptElement {

	/**
	 * Standard folder names; ModuleFolder builds module and OSpace paths under the OTHOME folder.
	 */
	public static final String SCRIPTS_FOLDER_NAME = "scripts";
	public static final String OFS_FOLDER_NAME = "ofs";
	public static final String TEMP_FOLDER_NAME = "temp";
	public static final String OTHOME_FOLDER_NAME = "othome";

	public List<IOScriptProjectFragment> getProjectFragments();

	public void addProjectFragment(IOScriptProjectFragment fragment);

	public IOScriptProjectFragment getProjectFragment(String filePath);

	public IOScriptModuleFragment getModuleFragment();

	public IOScriptResourceFragment getResourceFragment();

	public IProject getEclipseProject();

	public List<IOSpace> getOSpaces();

	/**
	 * OScriptModelUtils collects orphans per OSpace instead, through IOSpace.getOrphans.
	 */
	public Map<ObjectID, List<IOSpaceObject>> getOrphans();

	public IOSpace getOSpace(String name);

	/**
	 * Gets an OSpace by its deployed ID.
	 * 
	 * @param deployedId
	 * @return the OSpace with the deployed ID
	 */
	public IOSpace getOSpace(long deployedId);

	public IOSpaceObject getOSpaceObject(ObjectID id);

	public IOSpaceObject getOSpaceObject(ObjectName objectName);

	public IFolder getOFSRoot();

	public IFolder getWorkFolder();

	/**
	 * @return the scripts folder in the OTHOME folder.
	 */
	public IFolder getScriptsFolder();

	public IFolder getTempFolder();

	public IFolder getOTHOMEFolder();

	/**
	 * Gets the OScript package with the given name.
	 * 
	 * @param packageName
	 * @return the package
	 */
	public IOScriptPackage getPackage(PackageName packageName);

	public IFile findFileInOTHome(String fileName);

	public Capabilities getCapabilities();

	public ContentServer getContentServer();

	/**
	 * Tries to register the kos value.
	 * 
	 * @param id
	 * @return whether the value was registered
	 */
	public boolean registerKosValue(long id);

	/**
	 * unregisterKosValue and isKosRegistered take the same id passed to registerKosValue.
	 */
	public boolean unregisterKosValue(long id);

	public boolean isKosRegistered(long id);

}
