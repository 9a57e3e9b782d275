/*
 * Looks up the workspace's server project in the cached OscriptWorkspace lists, taking the first
 * one found or null, and derives its name from that.
 */
package com.weldero.cside.diag;

import org.eclipse.core.resources.IProject;

public class DiagUtil
{
	private DiagUtil()
	{
	}


	public static IProject getWorkspaceServerProject ()
	{
		IProject[] servers = OscriptWorkspace.getWorkSpace().getServerProjects();
		
		if ( servers.length > 0 )
		{
			// With several server projects, the first one collected by refreshWorkSpace wins.
			return servers[0];
		}
		return null;
	}
	
	
	public static String getWorkspaceServerProjectName ()
	{
		IProject server = getWorkspaceServerProject();
		if ( server == null )
		{
			return null;
		}
		return server.getName();
	}
	
}
