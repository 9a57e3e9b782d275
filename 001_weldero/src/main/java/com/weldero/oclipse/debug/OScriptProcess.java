/*
 * Represents a locally started OScript server in the Eclipse debug model. It extends
 * RuntimeProcess with the launching project, an output stream on the console tied to this process,
 * a DebugVMWrapper, the remote VM process handle and the VMProcessListener. The constructor finds
 * the console, initialize clears the project's flag in OScriptProcessTerminationSchedule and fires
 * the creation event, and terminate sets that flag, stops the process, unbinds the listener,
 * clears runtime error markers and fires the termination event. terminate expects
 * setProcessListener to have been called first.
 */
package com.weldero.oclipse.debug;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipseConstants;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.vm.process.IOScriptVMProcess;
import com.weldero.oscript.IOScriptVM;

import java.io.IOException;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.RuntimeProcess;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;

public final class OScriptProcess extends RuntimeProcess implements IOScriptProcess
{
    /**
     * Null until initialize is called; while it is null no termination flag is set or cleared.
     */
    private IProject fProject;

    private IOConsole fConsole;
    /**
     * Stays null when no console matched at construction, and log then writes nothing.
     */
    private IOConsoleOutputStream fOut;

    private DebugVMWrapper fVM;
    private IOScriptVMProcess fRemoteVMProcess;

    private VMProcessListener fProcessListener;

    public OScriptProcess(final ILaunch launch, final Process process, final String name, final Map<String, String> attributes)
    {
        super(launch, process, name, attributes);
        HLogger.getLogger().trace("OscriptProcess constructed");
        // The console is matched by the attribute that points back to its owning process; if none
        // matches at construction time, fConsole and fOut stay null for the life of this object.
        IConsole[] consoles = ConsolePlugin.getDefault().getConsoleManager().getConsoles();
        for (int i = 0; i < consoles.length; i++)
        {
            if (consoles[i] instanceof IOConsole)
            {
                IOConsole console = (IOConsole) consoles[i];
                if (this == console.getAttribute("org.eclipse.debug.ui.ATTR_CONSOLE_PROCESS"))
                {
                    fConsole = console;
                    break;
                }
            }
        }
        if (fConsole != null)
        {
            fOut = fConsole.newOutputStream();
        }
    }

    @Override
    public void terminate() throws DebugException
    {
        if (fProject != null)
        {
            // The flag is set before the process is stopped, so anything that queries
            // OScriptProcessTerminationSchedule during shutdown already sees the process as
            // scheduled for termination.
            OScriptProcessTerminationSchedule.setScheduledForTerminationFlag(fProject, true);
        }
        super.terminate();
        fProcessListener.unbind();

        try {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();


            if(root != null) {
                // Removes markers of this type and its subtypes from every resource in the
                // workspace, not only from this project.
                root.deleteMarkers("com.weldero.cside.oscriptRuntimeErrorMarker", true, IResource.DEPTH_INFINITE);
            }
        }catch(CoreException e){
            OclipsePlugin.log(e);
        }

        fireTerminateEvent();
    }

    @Override
    public void log(final String message)
    {
        // A null message or a missing console makes this a no-op, and write failures are dropped
        // so logging never breaks the caller.
        if (fOut != null && message != null) {
            try {
                fOut.write(message);
                fOut.write(OclipseConstants.LINE_SEPARATOR);
                HLogger.getLogger().debug("OScriptProcess.log(%s)",message);
            } catch (IOException e) {
                // console write failures are ignored
            }
        }
    }

    @Override
    public void initialize(final IProject project)
    {
        fProject = project;
        if (fProject != null)
        {
            // Resets a true flag left over from an earlier terminate of a process for the same
            // project.
            OScriptProcessTerminationSchedule.setScheduledForTerminationFlag(fProject, false);
        }
        fireCreationEvent();
    }

    @Override
    public DebugVMWrapper getVM()
    {
        return fVM;
    }

    @Override
    public void setVM(IOScriptVM remoteVM)
    {
        // Each call replaces the previous wrapper with a new one owned by this process.
        fVM = new DebugVMWrapper(remoteVM, this);
    }

    @Override
    public IOScriptVMProcess getRemoteVMProcessHandle()
    {
        return fRemoteVMProcess;
    }

    @Override
    public void setRemoteVMProcessHandle(IOScriptVMProcess processConnector)
    {
        HLogger.getLogger().trace("setRemoteVMProcessHandle with VM process");

        fRemoteVMProcess = processConnector;
    }

    @Override
    public VMProcessListener getProcessListener()
    {
        return fProcessListener;
    }

    @Override
    public void setProcessListener(final VMProcessListener processListener)
    {
        this.fProcessListener = processListener;
    }
}
