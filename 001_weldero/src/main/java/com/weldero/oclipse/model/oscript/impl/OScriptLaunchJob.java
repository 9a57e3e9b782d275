/*
 * Runs the VM debug launch for a server's Eclipse project as a background Eclipse Job, so the
 * caller does not block. A CoreException from the launch is reported as an ERROR status carrying
 * the exception instead of being thrown.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.LaunchUtil;
import com.weldero.oclipse.model.oscript.IOScriptServer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class OScriptLaunchJob extends Job {

    private OScriptServer server;
    
    /**
     * The cast requires an OScriptServer, and the job's name is fixed from the server's name at
     * construction.
     */
    public OScriptLaunchJob(IOScriptServer server) {
        super("Launching OScript Process for " + server.getName());
        this.server = (OScriptServer) server;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.internal.jobs.InternalJob#run(org.eclipse.core.runtime.IProgressMonitor)
     */
    protected IStatus run(IProgressMonitor monitor) {
        IStatus status = Status.OK_STATUS;
        
        try {
            LaunchUtil.launchVMDebugTarget(server.getEclipseProject(),monitor);
        } catch (CoreException e) {
            status = new Status(IStatus.ERROR,OclipsePlugin.getID(),0,"Unable to launch an OScript configuration",e);
        }

        return status;
    }

}
