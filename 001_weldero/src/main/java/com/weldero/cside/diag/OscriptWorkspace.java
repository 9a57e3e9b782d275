package com.weldero.cside.diag;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

/**
 * represents the oscript server, source and other projects in the workspace.
 *
 *
 */
public class OscriptWorkspace
{
	private static OscriptWorkspace instance = null;

	/**
	 * Shared zero-length array used whenever a category is empty, so the getters never return
	 * null.
	 */
	private static IProject[] EMPTYLIST  = new IProject[0];; 
	
	private IProject[] serverProjects = EMPTYLIST;
	private IProject[] sourceProjects = EMPTYLIST;
	private IProject[] otherProjects  = EMPTYLIST;
	
	/**
	 * Field initializers run before the constructor body, so location and pluginDir are already
	 * set when refreshWorkSpace is called.
	 */
	private final String location = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();

	/**
	 * For example, a workspace at /ws gives /ws/.metadata/.plugins/com.weldero.cside on Unix.
	 */
	private final String pluginDir = location+File.separator+".metadata"+File.separator+".plugins"+File.separator+"com.weldero.cside";
	
	/**
	 * force=true always builds and rescans a new instance. Callers that kept the old instance
	 * still see it until they refresh it themselves.
	 */
	public static OscriptWorkspace getWorkSpace(boolean force)
	{
		if (force || instance == null)
		{
			instance = new OscriptWorkspace();
		}
		
		return instance;
	}
	public static OscriptWorkspace getWorkSpace()
	{
		return getWorkSpace(false);
	}


	
	/**
	 * Forces all the projects to be refreshed and stores the references
	 * to the workspace information.
	 *  
	 */
	private OscriptWorkspace()
	{
		refreshWorkSpace();
	};
	
	/**
	 * Returns the location of the workspace root.
	 * 
	 * @return OS pathname of the workspace root directory. 
	 */
	public String getWorkSpaceLocation()
	{
		return location;
	}
	
	
	/**
	 * Finds all the open server, source and other projects in the workspace and store the references.
	 */
	public  void refreshWorkSpace()
	{
		
//		Sorts the open projects of the workspace by nature
		List<IProject> srvProjects = new ArrayList<IProject>(1);
		List<IProject> srcProjects = new ArrayList<IProject>(3); 
		List<IProject> others      = new ArrayList<IProject>(1); 
		
		try
		{
			for ( IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects() )
			{
				if ( project.isOpen() )
				{
					// The oscript nature is tested first, so a project with both natures counts
					// only as a source project.
					if (  project.isNatureEnabled("com.weldero.cside.oscriptNature"))
					{
						srcProjects.add(project);
					}
					else if ( project.isNatureEnabled("com.weldero.cside.livelinkNature"))
					{
						srvProjects.add(project);
					}
					else
					{
						others.add(project);
					}
				}
			}
		}
		catch (CoreException e)
		{
			// A CoreException stops the scan. Projects sorted before the failure are kept, and the
			// rest are dropped from every category.
			OclipsePlugin.log(e);
		}	
		
		
		if (srvProjects.size()>0)
		{
			serverProjects = new IProject[srvProjects.size()];
			for ( int i=0;i<srvProjects.size();i++)
			{
				serverProjects[i] = srvProjects.get(i);
			}
		}
		else
		{
			serverProjects = EMPTYLIST;
		}
		
		if (srcProjects.size()>0)
		{
			sourceProjects = new IProject[srcProjects.size()] ;
			for ( int i=0;i<srcProjects.size();i++)
			{
				sourceProjects[i] = srcProjects.get(i);
			}
		}
		else 
		{
			sourceProjects = EMPTYLIST;
		}
		
		
		if ( others.size()>0 )
		{
			otherProjects = new IProject[others.size()];
			for ( int i=0;i<others.size();i++)
			{
				otherProjects[i] = others.get(i);
			}
		}
		else
		{
			otherProjects = EMPTYLIST;
		}
		
	};

	
	/**
	 * Returns all the server projects of the workspace.
	 * 
	 * @return array of IProject that have the OScript server nature. 
	 * 		   The array may be empty.
	 * @see #getSourceProjects()
	 */
	public IProject[] getServerProjects()
	{
		if ( serverProjects.length > 0 )
		{
			IProject[] result = new IProject[serverProjects.length];
			System.arraycopy(serverProjects, 0, result, 0, serverProjects.length);
		}
		return serverProjects;
	}
	
	
	/**
	 * Returns all the source projects of the workspace.
	 * 
	 * @return array of IProject , each having a OSource nature. 
	 * 		   The array may be empty.
	 * @see #refreshWorkSpace()
	 */
	public IProject[] getSourceProjects()
	{
		if ( sourceProjects.length > 0 )
		{
			IProject[] result = new IProject[sourceProjects.length];
			System.arraycopy(sourceProjects, 0, result, 0, sourceProjects.length);
		}
		return sourceProjects;
	}
	
	
	
	/**
	 * Returns the number of server  projects in this workspace
	 * 
	 * @return number of server projects. 
	 */
	public int getNumberOfServerProjects()
	{
		return serverProjects.length;
	}
	
	
	
	
/**
	 * Returns the number of source  projects in this workspace
	 * 
	 * @return number of source projects. 
	 */
	public int getNumberOfSourceProjects()
	{
		return sourceProjects.length;
	}
	
	
	
	
	
	public int getNumberOfOtherProjects()
	{
		return otherProjects.length;
	}
	
	/**
	 * finds a server project in this workspace given its name 
	 * 
	 * @return the server project given a name. If not found returns NULL.
	 */
	public IProject getServerProject(String projectName)
	{
		// A null name finds nothing.
		if (projectName==null) return null;
		
		// The search covers only open server projects from the last refresh, and name matching is
		// case-sensitive.
		for ( IProject project :  this.serverProjects )
		{
			if ( project.getName().equals(projectName) )
			{
				return project;
			}
		}
		return null;
	}
	
	
	/**
	 * the plugin data directory in the workspace metadata.
	 * @return plugin data directory
	 */
	public String getPluginDir()
	{
		return pluginDir;
	}
	
	
	/**
	 * Dumps all the persistent properties of a project.
	 */
	public void dumpPersistentProperties(IProject project) throws CoreException
	{
		// Returns at once unless tracing is on, which avoids walking the whole resource tree.
		if ( !HLogger.getLogger().willTrace() ) return;
		
		HLogger.getLogger().trace(String.format("Persistent Properties in project %s",project.getName()));
		project.accept(new IResourceVisitor() {

			@Override
			public boolean visit(IResource resource) throws CoreException
			{
				Map<QualifiedName, String> props = resource.getPersistentProperties(); 
				if ( props.isEmpty() )
				{
					HLogger.getLogger().trace(String.format("%s: no properties found",resource.getFullPath()));
				}
				for ( QualifiedName name: props.keySet())
				{
					HLogger.getLogger().trace(String.format("%s: %s = %s", resource.getFullPath().toString(),name,props.get(name)));
				}
				// Returning true makes the visitor descend, so every folder and file under the
				// project is dumped.
				return true;
			}
		});
		HLogger.getLogger().trace(String.format("End of Persistent Properties in project %s",project.getName()));

	}

	public String toString()
	{
		// Counts are printed in the order source, server, other.
		return String.format("%s[%s](%d,%d,%d)",this.getClass(),location,sourceProjects.length,serverProjects.length,otherProjects.length);
	}
}
