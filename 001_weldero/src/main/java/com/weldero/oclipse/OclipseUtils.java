/*
 * Static helpers shared across the plugin, with no state of their own. They map OS paths to
 * workspace files and containers inside one project, collect ".map" files from container trees,
 * create linked and nested folders, and pick ports for socket and RMI use. They also find the
 * running launch for a project and test file types and the platform. Most of them trace their
 * inputs and results through HLogger. getAFileFromOSPathInProject builds on
 * findProjectFilesForLocation, and the findOSpaceMaps overloads recurse into each other.
 */
package com.weldero.oclipse;

import com.weldero.hlogger.HLogger;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class OclipseUtils
{
	public static void setImageDescriptors(Action action, String icon)
	{
		// Set up the images for the enabled, disabled, and hover states.
		ImageDescriptor id;
		// The icon name gets a state prefix. For icon "run.gif", the disabled image is
		// "icons/d_run.gif" and the hover and normal images are both "icons/e_run.gif".
		id = OclipsePlugin.getImageDescriptor("icons/d_" + icon); //$NON-NLS-1$
		// Only the disabled image is guarded against null; the enabled descriptor is set even when
		// it could not be resolved.
		if (id != null)
		{
			action.setDisabledImageDescriptor(id);
		}

		id = OclipsePlugin.getImageDescriptor("icons/e_" + icon); //$NON-NLS-1$
		action.setHoverImageDescriptor(id);
		action.setImageDescriptor(id);
	}

    /**
     * Returns the one selected element only when the selection is structured and holds exactly one
     * element. Empty selections, multi-selections and non-structured selections all give null.
     */
    public static Object getSingleElement(ISelection s)
    {
        Object result = null;
        if (s instanceof IStructuredSelection)
        {
            IStructuredSelection selection = (IStructuredSelection) s;
            if (selection.size() == 1)
            {
                result = selection.getFirstElement();
            }
        }
        return result;
    }

    /**
     * Every root fills the same map, so a map name that appears under two different roots also
     * counts as a duplicate.
     */
    public static void findOSpaceMaps(List<IContainer> contentRoots, Map<String, IFile> map)
            throws CoreException
    {
        for (IContainer container : contentRoots)
        {
            findOSpaceMaps(container, map);
        }
    }

    public static void findOSpaceMaps(IContainer container, Map<String, IFile> map) throws CoreException
    {
        // Containers that are not accessible are skipped silently, which leaves the map unchanged
        // for that subtree.
        if (container.isAccessible())
        {
            IResource[] resources = container.members();
            for (IResource resource : resources)
            {
                if (resource instanceof IFile
                        && "map".equalsIgnoreCase(resource.getLocation().getFileExtension()))
                {
                    // The key is the lower-cased file name without its ".map" suffix, so
                    // "Core.MAP" becomes "core"; lookups must therefore use lower-case names.
                    String ospaceName = resource.getName().toLowerCase();
                    ospaceName = ospaceName.substring(0, ospaceName.lastIndexOf(".map"));
                    if (map.containsKey(ospaceName))
                    {
                        // Throwing aborts the walk and leaves entries added so far in the caller's
                        // map.
                        throw new RuntimeException("Duplicate osx maps: " + resource + " - "
                                + map.get(ospaceName));
                    }
                    map.put(ospaceName, (IFile) resource);
                }
                else if (resource instanceof IFolder)
                {
                    findOSpaceMaps((IFolder) resource, map);
                }
            }
        }
    }

	public static List<IFile> findProjectFilesForLocation(IProject project,
			IPath absoluteFileLocation)
	{
		List<IFile> retval = new ArrayList<IFile>();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// A single OS location can be reached through several workspace files, for example through
		// linked resources, so the matches are filtered to those owned by the given project; the
		// list is empty when none match.
		IFile[] files = workspace.getRoot().findFilesForLocationURI(URIUtil.toURI(absoluteFileLocation));
		for (IFile file : files)
		{
			if (file.getProject().equals(project))
			{
				retval.add(file);
			}
		}
		return retval;
	}

	public static IFile getAFileFromOSPathInProject(IProject project,String osSpecificFilePath)
	{
		IPath path = Path.fromOSString(osSpecificFilePath);
		List<IFile> files = OclipseUtils.findProjectFilesForLocation(project,path);
		// Only the first project match is returned, in the order the workspace root reports them;
		// null means no file in the project maps to the path.
		if(files.isEmpty())
			return null;
		return files.get(0);
		
	}

	public static List<IContainer> findProjectContainersForLocation(IProject project,
			URI absoluteDirectoryLocation)
	{
		List<IContainer> retval = new ArrayList<IContainer>();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// Same project filter as for files, but the directory location is passed in as a URI.
		IContainer[] containers = workspace.getRoot().findContainersForLocationURI(
				absoluteDirectoryLocation);
		for (IContainer container : containers)
		{
			if (container.getProject().equals(project))
			{
				retval.add(container);
			}
		}
		return retval;
	}

	public static boolean isWindows()
	{
		return "win32".equals(Platform.getOS());
	}

	public static String getOLLExtension() {
		// Gives ".oll" on Windows and the empty string on every other OS, so callers can append it
		// to a base name unconditionally.
		return isWindows() ? ".oll" : ""; 
	}
	
	public static String getClassRoot()
	{
		// The location is the jar or folder this class was loaded from.
		URL url = OclipseUtils.class.getProtectionDomain().getCodeSource().getLocation();
		File file = new File(url.getPath());
		// Any value of the DEV system property adds a "bin" subfolder to the class root.
		if (System.getProperty("DEV") != null)
		{
			file = new File(file, "bin");
		}
		HLogger.getLogger().trace("OclipseUtil.getClassRoot()--> %s as System.getProperty(DEV)-->%s", file.getAbsolutePath(), System.getProperty("DEV"));
		return file.getAbsolutePath();
	}
	
	public static int locateFreePort()
	{
		int retval=-1;
		ServerSocket socket = null;
		try
		{
			// Port 0 makes the OS pick an unused port, which is read back before the socket is
			// closed; -1 is returned if no socket could be opened.
			socket = new ServerSocket(0);
			retval = socket.getLocalPort();
		}
		catch (IOException ex)
		{
			// ignore this
		}
		finally
		{
			if (socket != null)
			{
				try
				{
					// The socket is closed before returning, so the port is only known to have
					// been free at this moment.
					socket.close();
				}
				catch (IOException ex)
				{
					// can't do anything here
				}
			}
		}
		HLogger.getLogger().trace("OclipseUtil.locateFreePort()--> %d",retval);
		return retval;
	}

	public static ILaunch getLaunchByProjectName(String projectName) {
		HLogger.getLogger().trace("OclipseUtil.getLaunchByProjectName(%s)",projectName);
		ILaunch retval = null;
		ILaunch launches[] = DebugPlugin.getDefault().getLaunchManager().getLaunches();
		for (ILaunch launch : launches)
		{
			// Terminated launches are skipped, so only a live launch for the project is returned.
			if (launch.isTerminated())
			{
				continue;
			}
			ILaunchConfiguration configuration = launch.getLaunchConfiguration();
			String pName = null;
			try
			{
				// A launch whose configuration has no "project" attribute reads as the empty
				// string; if reading fails, pName stays null and can never match.
				pName = configuration.getAttribute("project", "");
			}
			catch (CoreException ex)
			{
				OclipsePlugin.log(ex);
			}
			if (projectName.equals(pName))
			{
				retval = launch;
				break;
			}
		}
		return retval;
	}

	/**
	 * Check if a file is a os script file.
	 * 
	 * @param file
	 * @return
	 */
	public static boolean isScriptFile(IFile file) {
		// Matches the extensions "e" and "lxe" in any letter case; a file without an extension
		// gives false.
		String ext = file.getFileExtension();
		return ("e".equalsIgnoreCase(ext) ||
			"lxe".equalsIgnoreCase(ext));
	}
	
	/**
     * Creates a folder in the container that links to an existing directory.
     * 
     * @param container
     * @param folderName
     * @param dirPath
     * @throws CoreException
     */
    public static IFolder createLinkedFolder(IContainer container,String folderName,
            String dirPath) throws CoreException
    {
    	HLogger.getLogger().trace("OclipseUtil.CreateLinkedFolder(folderName=%s, dirpath=%s)", folderName, dirPath);
    	IFolder folder =null;
        File dir = new File(dirPath);
        // The directory is checked on disk first, so a missing path fails here before the
        // workspace link validation runs; both failures surface as IllegalArgumentException.
        if (!dir.exists() || !dir.isDirectory())
        {
            throw new IllegalArgumentException("The directory does not exist: " + dirPath);
        }
        folder = container.getFolder(new Path(folderName));
        IPath localPath = new Path(dirPath);
        // The workspace validates the link location first, and createLink is called only when that
        // check passes.
        IStatus status = ResourcesPlugin.getWorkspace().validateLinkLocation(folder, localPath);
        if (status.isOK())
        {
            folder.createLink(localPath, IResource.NONE, null);
        }
        else
        {
            throw new IllegalArgumentException("Invalid linked folder location: " + localPath);
        }
        return folder;
    }

    public static String getDefaultLinkedFolderName(IContainer container, String externalDirectoryName)
    {
        String folderName = externalDirectoryName;
        int duplicateCount = 1;
        // Suffixes start at 2 because of the pre-increment, so "lib" becomes "lib_2", then
        // "lib_3", until no member (phantoms included) has that name.
        while (container.findMember(folderName, true) != null)
        {
            folderName = externalDirectoryName + "_" + (++duplicateCount);
        }
        HLogger.getLogger().trace("OclipseUtil.getDefaultLinkedFolderName(%s)-->%s", externalDirectoryName,folderName);
        return folderName;
    }
    
    public static IFolder createFolders(IFolder folder, IPath path) throws CoreException {
    	HLogger.getLogger().trace("OclipseUtil.createFolders(folder=%s,path=%s)", folder,path);
    	int segmentCount = path.segmentCount();
    	if (segmentCount > 0) {
    		// Each segment is resolved under the previous one and created only if missing. For
    		// example, path "a/b" under folder f creates f/a and then f/a/b and returns f/a/b. An
    		// empty path returns f unchanged.
    		for (int i = 0; i < segmentCount; i++) {
    			folder = folder.getFolder(new Path(path.segment(i)));
    			if (!folder.exists()) {
    				folder.create(false, true, null);
    			}
    		}
    		return folder;
    	} else {
    		return folder;
    	}
    }
    
    public static int getRMIPort() {
    	// The value is read from the process environment, not from a Java system property.
    	int retval = OclipseConstants.OCLIPSE_RMI_REGISTRY_PORT_DEFAULT;
    	// Defaults to OCLIPSE_RMI_REGISTRY_PORT_DEFAULT when the variable is unset or not a number.
    	// No range check is made.
    	String port = System.getenv("oclipse.rmiPort");//$NON-NLS-1$
    	if(port != null) {
    		try {
    			retval = Integer.parseInt(port);
    		} catch(NumberFormatException e) {
    			OclipsePlugin.log("Invalid RMI port specified.  Using default ("+retval+")");
    		}
    	}
    	HLogger.getLogger().trace("OclipseUtil.getRMIPort()-->%d", retval);
    	return retval;
    }
	
	/**
	 * Given a Throwable, return a new IStatus instance with the formal severity
	 * of ERROR. If the localizedMessage property of the Throwable argument is
	 * null, the message argument of the new IStatus instance will be the class
	 * name of the Throwable argument.
	 * 
	 * @param t
	 *            a Throwable instance
	 * @return a new IStatus instance
	 */
	public static Status getErrorStatus(Throwable t) {
		return new Status(IStatus.ERROR,
				OclipsePlugin.getID(), IStatus.OK,
				t.getLocalizedMessage() == null ? t.getClass()
						.getName() : t.getLocalizedMessage(), t);
	}
	
    /**
     * Returns the absolute path of the resource as a string that is formatted in a way that the host operating system
     * understands.
     * 
     * @param resource the resource to get the path from
     * @return a path string that the OS can understand
     */
    public static String toNativePath(IResource resource)
    {
        return resource.getRawLocation().makeAbsolute().toOSString();
    }
	
    /**
     * Returns the file that was passed-in as a natively formatted path string.
     * 
     * @param project the project that owns the native file
     * @param nativePath the path to the native file
     * @return the file represented by the native path
     */
    public static IFile fileFromNativePath(IProject project, String nativePath)
    {
        Assert.isNotNull(nativePath, "Attempting to convert a null string to a path."); //$NON-NLS-1$
        Assert.isTrue(!nativePath.isEmpty(), "Attempting to convert an empty string to a path."); //$NON-NLS-1$

        // Resolve the native path relative to the project's location.
        IPath path = new Path(nativePath);

        // The native path is made relative to the project's absolute raw location. For example, a
        // project at /ws/p and the path /ws/p/src/a.os give the project file src/a.os.
        IFile sourceFile = project.getFile(path.makeRelativeTo(project.getRawLocation().makeAbsolute()));
        return sourceFile;
    }

    public static boolean folderHasOSrc(IFolder resource)
    {
        try
        {
            // Depth-first search that stops at the first file with extension "os" (any case) in
            // this folder or any subfolder.
            for (IResource member : resource.members())
            {
                if ((member instanceof IFile)
                        && "os".equalsIgnoreCase(((IFile) member).getFileExtension()))
                {
                    return true;
                }
                if (member instanceof IFolder)
                {
                    if (folderHasOSrc(((IFolder) member)))
                        return true;
                }
            }
        }
        catch (CoreException e)
        {
            // If listing members fails, the error is logged and this folder counts as having no
            // source, while a parent call continues with its other members.
            HLogger.getLogger().error(e);
        }
        return false;
    }
}
