package com.weldero.cside.diag;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.HLoggerUtils;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.PersistentPropertyNames;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * With OS workspaces we have the following restrictions
 *   Only one server project is allowed per workspace.
 *   All oscript projects should be linked to that one and only one server project.
 */

public class DiagManager
{
	/**
	 * Single shared instance, created lazily by getManager().
	 */
	private static DiagManager instance = null;
	
	
//	All oscript projects (source) in the workspace
	private OscriptWorkspace workspace = null;


	private DiagManager()
	{
		// Keeps the workspace instance current at construction. A later
		// OscriptWorkspace.getWorkSpace(true) builds a new instance but does not replace this
		// reference.
		workspace = OscriptWorkspace.getWorkSpace();
	};
	
	/**
	 * 
	 * @return single instance of the Manager.
	 */
	public static DiagManager getManager()
	{
		if ( instance == null )
		{
			instance = new DiagManager();
		}
		
		return instance;
	}
	
	
	/**
	 * Returns true only when there is exactly one open server project and its name is known.
	 * Source projects bound to another server are reported from background jobs after this
	 * returns, so true does not mean every source project matched.
	 */
	public boolean checkWorkspaceSanity()
	{
		// Re-scans the open projects so the counts below reflect the current workspace, not the
		// state at construction.
		workspace.refreshWorkSpace();
		
	
		if ( (workspace.getNumberOfServerProjects() == 0) && (workspace.getNumberOfSourceProjects()==0) )
		{
			HLogger.getLogger().debug("No Oscript projects found for workspace %s",workspace);
			return false;
		}
		
		if ( (workspace.getNumberOfServerProjects() == 0) && (workspace.getNumberOfSourceProjects()>0) )
		{
			OclipsePlugin.logWarning("No open server Projects found in workspace, please create/open one with proper OTHome ");
			return false;
		}
		
		
		// Checked before the name lookup, because DiagUtil picks the first server project it
		// finds. With more than one, the chosen name would depend on project order.
		if ( workspace.getNumberOfServerProjects() >1 )
		{
			OclipsePlugin.logWarning(String.format("Found Server Projects: %s",HLoggerUtils.arrayToString(workspace.getServerProjects())));
			OclipsePlugin.logAndShowError("Only one server project per OScript workspace is allowed, see Error Log ! ");
			return false;
		}
		
		
		// DiagUtil reads OscriptWorkspace.getWorkSpace(), which can be a newer instance than the
		// one refreshed above. This is why null is still possible here.
		final String workspaceServerProject = DiagUtil.getWorkspaceServerProjectName();
		if ( workspaceServerProject == null )
		{
			OclipsePlugin.logAndShowError("Workspace server project is NULL, see error log ");
			HLogger.getLogger().error("workspace ServerProject is NULL !");
			return false;
		}
		
		
	
		
//		Check if all source projects are associated to the same server project
		
		for ( final IProject project : workspace.getSourceProjects() )
		{
			
//			We have to read/write some resource on the project:  use a workspacejob instead of a simple try catch !
			WorkspaceJob job =  new WorkspaceJob("Check source project")
			{
	
				// Runs in a background job per source project, after checkWorkspaceSanity has
				// already returned.
				@Override
				public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException
				{
					try
					{
		
						String serverProjectName = project.getPersistentProperty(PersistentPropertyNames.PROJECT_SERVERPROJECT);
						// A missing property (null) counts the same as a different server and is
						// reported as unknown.
						if ((serverProjectName!= null) && (serverProjectName.equals(workspaceServerProject)) )
						{
//							Hide trace folders
							IFolder backup = project.getFolder("ospacebackups");
							if ( backup.exists() )
							{
								 backup.setTeamPrivateMember(true);
								 // DEPTH_ZERO refreshes only the folder itself, which is enough
								 // for the team-private flag just set.
								 backup.refreshLocal(IResource.DEPTH_ZERO, null);
							}
							IFolder ospaces = project.getFolder("ospaces");
							if ( ospaces.exists() )
							{
								 ospaces.setTeamPrivateMember(true);
								 ospaces.refreshLocal(IResource.DEPTH_ZERO, null);
							}
						}
						else
						{
							OclipsePlugin.logAndShowError(String.format("Project %s associated to Unknown server %s : fix this workspace" , project.getName(),serverProjectName));
						}
			
					}
					catch (CoreException ce)
					{
						HLogger.getLogger().error(ce);
						return ce.getStatus();
					}
					
					return Status.OK_STATUS;
				}
				
			};
			// The project scheduling rule keeps this job from running at the same time as other
			// jobs that hold a rule on the same project.
			job.setRule(project);
			job.schedule();
		}

		
		
		return true;
	}
}
