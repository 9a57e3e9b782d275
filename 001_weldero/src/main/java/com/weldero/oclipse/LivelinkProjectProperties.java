package com.weldero.oclipse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * This class helps manages the information stored in a project in the
 * .livelink file that contains the following properties about a project:
 * <ul>
 * <li><strong>othome</strong>: The folder in the project that contains the
 * OTHOME folder for that project. Alternatively this path may simply be the
 * empty string ""  signifying that the project <em>is</em> OTHOME</li>
 * <li><strong>dll.path</strong>: The path to the native binaries.</li>
 * <li><strong>src.roots</strong>: a list of source roots separated by the
 * system path separator. These are specified as paths relative to the
 * project.</li>
 * <li><strong>dropins</strong>: a list of OSPACEs.</li>
 * </ul>
 *
 * Additional properties can be added through use of the
 * <code>getProperty</code> and <code>setProperty</code> methods.
 */
public final class LivelinkProjectProperties {
    private static final String PATH_SEPARATOR = File.pathSeparator;
    public static final String FILENAME = ".livelink";

	public static final String KEY_LAUNCH_NAME = "launchName";
	
	public static final String KEY_OTHOME = "othome";
    public static final String KEY_DLL_PATH = "dll.path";
    public static final String KEY_SOURCEROOTS = "src.roots";
    public static final String KEY_WORK_FOLDER = "work.folder";
    public static final String KEY_OSPACE_EXCLUDES = "ospace.excludes";
    public static final String KEY_DROPINS = "dropins";
    public static final String KEY_OUTPUTDIR = "output.dir";
    public static final String KEY_SERVERPROJECT = "server.project";
    public static final String KEY_IS_REMOTEDEBUGPROJECT = "is.remoteDebugProject";
    public static final String KEY_DO_LOADJVM = "do.loadjvm";
    
    /** 
     * Holds one instance of LivelinkProjectProperties per IProject 
     */
    private static Map<IProject,LivelinkProjectProperties>
    	sProjectProperties = new HashMap<IProject,LivelinkProjectProperties>();

    static {
    	/*
    	 * Register a resource change listener. When a project is removed,
    	 * remove it from the sProjectProperties map.
    	 */
    	ResourcesPlugin.getWorkspace().addResourceChangeListener(
    			new ResourceChangeListener(),
				IResourceChangeEvent.POST_CHANGE);   	
    }

    /**
     * This is the IProject for this project.
     */
    private IProject fProject;
    
    /**
     * This holds the properties
     */
    private Properties fProperties;

    /**
     * Get the instance of the LivelinkProjectProperties for the given project.
     */
    public static synchronized LivelinkProjectProperties getInstance(IProject p) throws IOException {
    	if (p == null)
    		throw new IllegalArgumentException("The project parameter can not be null.");
    	
    	// One cached instance per project, so every caller shares the same unsaved edits until
    	// store() writes them. Instances built with the public constructor are not in this cache.
    	LivelinkProjectProperties props = sProjectProperties.get(p);
    	if (props == null) {
    		props = new LivelinkProjectProperties(p);
    		sProjectProperties.put(p, props);
    	}
    	return props;
    }
    
    /**
     * Remove the singleton instance of a LivelinkProjectProperties
     * for the given IProject. This is called from the resources change
     * listener below.
     */
    public static synchronized void removeInstance(IProject p) {
    	// Dropping the entry means a project later recreated with the same name is read from disk
    	// again instead of reusing stale values.
    	sProjectProperties.remove(p);
    }
    
    /**
     * Create the LivelinkProjectProperties instance with the given project.
     */
    public LivelinkProjectProperties(IProject project) throws IOException {    	
        fProject = project;
        fProperties = new Properties();
        load();
    }

    private void load() throws IOException{
        IFile propFile = fProject.getFile(FILENAME);
        if (propFile.exists()) {
        	BufferedInputStream propFileStream = new BufferedInputStream(
        			new FileInputStream(propFile.getLocation().toFile()));
        	try {
        		// Keys are read into the empty Properties made by the constructor; each instance
        		// loads only once.
        		fProperties.load(propFileStream);
        	}
        	finally {
        		if (propFileStream != null)
        			propFileStream.close();
        	}
        }
        else {
        	// A missing file is created empty on first load, so just asking for a project's
        	// instance leaves a .livelink file in the project. It is created through java.io, so
        	// the workspace sees it only after a refresh.
        	propFile.getLocation().toFile().createNewFile();
        }
    }

    /**
     * Opening the stream truncates the file, and every key held in memory is written back,
     * including ones added through setProperty.
     */
    public void store() throws IOException{
        IFile propFile = fProject.getFile(FILENAME);
        OutputStream os = new BufferedOutputStream(
        		new FileOutputStream(propFile.getLocation().toFile()));

        try {
			fProperties.store(os, null);
		}
		finally {
			if (os != null)
				os.close();
		}

		// The file was written through java.io rather than the workspace, so this refresh keeps
		// the IFile in sync. A failed refresh is only logged because the data is already on disk.
		try {
			propFile.refreshLocal(IResource.DEPTH_ZERO,null);
		}
		catch (CoreException ce) {
			OclipsePlugin.log(ce);
		}
    }

    public String getDropins() {
        return fProperties.getProperty(KEY_DROPINS);
    }

    public void setDropins(String dropins){
        fProperties.setProperty(KEY_DROPINS,dropins);
    }

    public void setDLLPath(String dllPath) {
        fProperties.setProperty(KEY_DLL_PATH,dllPath);
    }

    public String getOTHome() {
        return fProperties.getProperty(KEY_OTHOME);
    }
    
    /**
     * Returns the {@link IContainer} corresponding to the OTHOME location. If
     * the location is the root of the project, the returned value will be
     * the IProject object that represents this project. Otherwise, it will represent
     * the {@link IFolder} that contains OTHOME.
     *
     * @return {@link IContainer} for OTHOME.
     */
    public IContainer getOTHomeContainer() {
    	String othome = getOTHome();
    	if (othome == null)
    		throw new RuntimeException("The othome property is not defined.");
    	
    	IContainer retval;
    	// An empty othome means the project itself is OTHOME. Both an unset value and a location
    	// that does not exist throw RuntimeException, which getOTHomeLocation passes on to its
    	// caller.
    	if (othome.equals(""))
    		retval = fProject;
    	else
    		retval = fProject.getFolder(new Path(othome));
    	
    	if (!retval.exists())
    		throw new RuntimeException("Invalid othome location: " + retval.toString());

    	return retval;
    }
    
    /**
     * Get the location of OTHOME as an OS path. 
     *
     * @return the fully qualified absolute path string for OTHOME.
     */
    public String getOTHomeLocation() {
    	IPath path = getOTHomeContainer().getLocation();
    	return path.toOSString();
    }
    
    /**
     * Get the value for the property that matches provided String.
     */
    public String getProperty(String name, String defaultVal){
    	return fProperties.getProperty(name, defaultVal);
    }
    
    public void setProperty(String key,String value){
    	fProperties.setProperty(key,value);
    }

    public void setOTHome(String otHome){
        fProperties.setProperty(KEY_OTHOME,otHome);
    }

    public boolean isLoadJVM() {
    	String str = fProperties.getProperty(KEY_DO_LOADJVM);
    	
    	// Boolean.valueOf gives true only for "true" in any letter case, so an unset key or any
    	// other text reads as false.
    	return Boolean.valueOf(str).booleanValue();
    }

    public void setIsLoadJVM(boolean isLoadJVM) {
    	fProperties.setProperty(KEY_DO_LOADJVM, String.valueOf(isLoadJVM));
    }

    public boolean isRemoteDebugProject() {
    	String str = fProperties.getProperty(KEY_IS_REMOTEDEBUGPROJECT);
    	
    	// Same rule as isLoadJVM: unset or anything but "true" reads as false.
    	return Boolean.valueOf(str).booleanValue();
    }

    public void setIsRemoteDebugProject(boolean isRemoteDebugProject) {
    	fProperties.setProperty(KEY_IS_REMOTEDEBUGPROJECT, String.valueOf(isRemoteDebugProject));
    }

    public String getPath() {
        // An unset dll.path reads as the empty string, not null.
        return fProperties.getProperty(KEY_DLL_PATH,"");
    }

    public String getSourceRootsValue() {
    	return fProperties.getProperty(KEY_SOURCEROOTS,"");
    }
    
    /**
     * Return the source roots as an array of Strings. Each String represents
     * a path relative to the directory containing the properties file.
     *
     * @return the source roots
     */
    public String[] getSourceRoots() {
        String[] srcRoots = {};
        String srcRootsValue = getSourceRootsValue();
        if (srcRootsValue.length() > 0)
        	srcRoots = srcRootsValue.split(PATH_SEPARATOR);
        return srcRoots;
    }
    
    /**
     * Return the source roots as a list of {@link IContainer}s. The list will
     * be modifiable.
     *
     * @return The source roots
     */
    public List<IContainer> getSourceRootContainers() {
    	List<IContainer> sourceRootContainers = new ArrayList<IContainer>();
    	IPath projectPath = fProject.getProjectRelativePath();     	

    	for(String sourceRoot : getSourceRoots()) {
    		// "." is how addSourceRoot stores the project root, so it maps to the project itself
    		// rather than to a folder.
    		if (sourceRoot.equals(".")) {
    			sourceRootContainers.add(fProject);
    		}
    		else {
    			// A project's project-relative path is empty, so the folder path is just the
    			// source root, for example "src/main".
    			IFolder sourceRootFolder = fProject.getFolder(projectPath.append(sourceRoot));
    			sourceRootContainers.add(sourceRootFolder);
    		}
    		
    	}
    	
    	return sourceRootContainers;
    }
    
    /**
     * Get the list of OSPACE paths to be excluded, taken from the comma
     * separated ospace.excludes value.
     * 
     * @return A List representing directory paths to be excluded
     */
    public List<String> getOSpaceExcludes(){
    	String excludeString = fProperties.getProperty(KEY_OSPACE_EXCLUDES,"");
    	List<String> retval;
    	if (excludeString.length() == 0) {
    		retval = new ArrayList<String>();
    	}
    	else {
    		// Entries are not trimmed and trailing empty entries are dropped: "a, b," gives ["a",
    		// " b"]. This branch returns a fixed-size list on which add and remove throw, while
    		// the empty branch returns a modifiable ArrayList.
    		String [] excludes = excludeString.split(",");
    		retval = Arrays.asList(excludes);
    	}
    	
    	return(retval);
    }

    public IPath getWorkFolderPath() {
    	IPath path = null;
    	String worksPath = fProperties.getProperty(KEY_WORK_FOLDER);
    	if (worksPath != null)
    		path = new Path(worksPath);
        return(path);
    }

    public void setWorkFolderPath(IPath workFolderPath) {
    	// IPath.toString uses "/" as separator on every OS.
    	fProperties.setProperty(KEY_WORK_FOLDER, workFolderPath.toString());
    }

    public void setOSpaceExcludes(String excludeListValue) {
        fProperties.setProperty(KEY_OSPACE_EXCLUDES, excludeListValue);
    }

    public String getOutputDirectory() {
    	return(fProperties.getProperty(KEY_OUTPUTDIR));
    }

    /**
     * Adds the provided string to the src.roots value. The following is noted
     * when adding an element:
     *
     * <ul>
     * <li> If the value is "/" or "", then it is represented internally as "."</li>
     * <li> The value represents a path relative to the .livelink file.</li>
     * </ul>
     */
    public void addSourceRoot(String srcRootToAdd) {
        String srcRootsValue = getSourceRootsValue();
        String [] srcRoots = getSourceRoots();
        String pathItem;
        if (srcRootToAdd.equals("/")||srcRootToAdd.equals(""))
            pathItem = ".";
        else
            pathItem = srcRootToAdd;

        // The duplicate check runs after "/" and "" are mapped to ".", so adding "/" when "." is
        // already present changes nothing.
        if (!Arrays.asList(srcRoots).contains(pathItem)){
            if (srcRootsValue.equals(""))
                srcRootsValue = pathItem;
            else
                srcRootsValue = srcRootsValue + PATH_SEPARATOR + pathItem;

            fProperties.setProperty(KEY_SOURCEROOTS,srcRootsValue);
        }
    }

    /**
     * Remove the provided string from the src.roots value.
     */
    public void removeSourceRoot(String srcRootToRemove) {
        String srcRootsValue = getSourceRootsValue();

        // Removal matches the stored text exactly. It does not map "/" or "" to "." the way
        // addSourceRoot does, so the project root must be passed as ".". With ";" as separator,
        // removing "b" from "a;b;c" turns ";b;" into ";" and gives "a;c". Removing "a" gives
        // "b;c".
        if (srcRootsValue.equals(srcRootToRemove))
            srcRootsValue = "";
        else if (srcRootsValue.startsWith(srcRootToRemove + PATH_SEPARATOR))
            srcRootsValue = srcRootsValue.substring(srcRootToRemove.length()+
                PATH_SEPARATOR.length());
        else if (srcRootsValue.endsWith(PATH_SEPARATOR + srcRootToRemove))
            srcRootsValue = srcRootsValue.substring(0,
            	srcRootsValue.lastIndexOf(PATH_SEPARATOR+srcRootToRemove));
        else
            srcRootsValue = srcRootsValue.replace(PATH_SEPARATOR + srcRootToRemove
                + PATH_SEPARATOR, PATH_SEPARATOR);

        fProperties.setProperty(KEY_SOURCEROOTS,srcRootsValue);
    }
    
    public void setOutputDirectory(String output) {
    	fProperties.setProperty(KEY_OUTPUTDIR, output);
    }
    
    public void setServerProject(IProject serverProject) {
    	// Stored as the workspace full path in portable form, a leading "/" followed by the
    	// project name.
    	fProperties.setProperty(KEY_SERVERPROJECT, serverProject.getFullPath().toPortableString());
    }

    private static class ResourceChangeListener implements IResourceChangeListener {
    	public void resourceChanged(IResourceChangeEvent event) {
			try {
				event.getDelta().accept(new IResourceDeltaVisitor(){
				    public boolean visit(IResourceDelta delta) {
				    	if(delta.getKind() == IResourceDelta.REMOVED) {
				    		IResource deletedResource = delta.getResource();
				    		if (deletedResource instanceof IProject) {
				    			IProject p = (IProject)deletedResource;
				    			removeInstance(p);
				    		}
				    	}				    	
				        // Returning true descends into children. Project removals sit below the
				        // workspace root delta and would be missed otherwise.
				        return true;
				    }
				});
			} catch (CoreException e) {
				OclipsePlugin.log(e);
			}
    	}
    }
}
