/*
 * Represents a remote OScript debug session as an Eclipse process whose parts are mostly attached
 * through setters after construction. The constructor creates the console and registers a launch
 * listener. initialize binds the project and clears its termination flag, while setVM,
 * setRemoteVMProcessHandle and setProcessListener attach the VM wrapper, process handle and
 * listener. terminate sets the flag again, and on its first call unbinds the listener, terminates
 * the launch's debug target and fires a TERMINATE event. Removing the launch later removes the
 * console and the listener itself.
 */
package com.weldero.oclipse.debug;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipseConstants;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.ui.OScriptConsole;
import com.weldero.oclipse.vm.process.IOScriptVMProcess;
import com.weldero.oscript.IOScriptVM;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * A Process object that models the Eclipse IDE side of a remote debugging
 * session. It owns the console of the session, the wrapper of the remote VM,
 * the handle of the remote VM process and the listener for its events.
 */
public final class RemoteDebugOScriptProcess implements IOScriptProcess {

	private IProject fProject;
    private final Map<String, String> fAttributes = new HashMap<String, String>();
    private final OScriptConsole fConsole;
    private boolean fIsTerminated = false;
    private final ILaunch fLaunch;
    private final MessageConsoleStream fOut;
    private DebugVMWrapper fVM;
    private IOScriptVMProcess fProcessConnector;
    private VMProcessListener fProcessListener;

	public RemoteDebugOScriptProcess(ILaunch launch, String launchMode) {
		HLogger.getLogger().trace("create RemoteDebugOscriptProcess Object with launchMode %s ", launchMode);
		OScriptConsole console = null;
		MessageConsoleStream out = null;
		try {
			console = new OScriptConsole(launch, launch.getLaunchConfiguration().getAttribute("startupScript",""));
			out = console.newMessageStream();
			// launchMode is kept as an ordinary attribute, so it can be read back through
			// getAttribute.
			setAttribute("launchMode", launchMode);
			ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
			// Registered once per process; it removes the console and then itself when the launch
			// is removed.
			DebugPlugin.getDefault().getLaunchManager().addLaunchListener(new LaunchListener(launch));
		} catch (CoreException e) {
			OclipsePlugin.log(e);
		} finally {
			fConsole = console;
			fLaunch = launch;
			fOut = out;
		}		
	}

    @Override
    public void setAttribute(String key, String value) {
        fAttributes.put(key, value);
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return Platform.getAdapterManager().getAdapter(this, adapter);
    }

    @Override
    public String getAttribute(String key) {
        return fAttributes.get(key);
    }

    @Override
    public String getLabel() {
        return "Remote OScript Process";
    }

    @Override
    public ILaunch getLaunch() {
        return fLaunch;
    }

    public IStreamsProxy getStreamsProxy() {
		// No streams proxy is supplied; text reaches the console only through log.
		return null;
    }

    @Override
    public int getExitValue() throws DebugException {
        // The exit value is fixed at 0, however the session ended.
        return 0;
    }

    /**
     * Log the given message to this process's console.
     * 
     * @param message
     *            a message
     */
    @Override
    public void log(String message) {
		// Nothing is written when the console stream was never created or the message is null, and
		// write failures are ignored.
		if (fOut != null && message != null) {
			try {
				fOut.write(message);
				// Each message ends with a line separator, so consecutive calls appear on separate
				// console lines.
				fOut.write(OclipseConstants.LINE_SEPARATOR);
			} catch (IOException e) {
			}
		}
    }

    @Override
    public boolean canTerminate() {
        return !fIsTerminated;
    }

    @Override
    public boolean isTerminated() {
        return fIsTerminated;
    }

	/**
	 * Termination starts by flagging the project as scheduled for
	 * termination. Then this process unbinds its process listener,
	 * terminates the debug target and notifies the Eclipse IDE that
	 * termination has completed.
	 */
    @Override
    public void terminate() throws DebugException {
    	// The project's flag is set on every call, including calls after termination has already
    	// happened.
    	if (fProject != null) OScriptProcessTerminationSchedule.setScheduledForTerminationFlag(fProject, true);
        // The guard makes the rest run once; later calls fire no further TERMINATE event.
        if (!fIsTerminated) {
            fIsTerminated = true;
        	// fProcessListener is used without a null check, so setProcessListener must have been
        	// called before the first terminate.
        	fProcessListener.unbind();
    		IDebugTarget target = fLaunch.getDebugTarget();
    		if (target != null) target.terminate();
            DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(this, DebugEvent.TERMINATE) });
			// Dropping the wrapper makes getVM return null from now on.
			fVM = null;
        }
    }
	
	/**
     * Binds this process to the project of the debug session and clears its
     * termination flag.
     * @param project
     */
	@Override
	public void initialize(IProject project) {
		fProject = project;
		// This clears the flag that terminate sets; a null project is still stored, but no flag is
		// changed.
		if (fProject != null) OScriptProcessTerminationSchedule.setScheduledForTerminationFlag(fProject, false);
	}

	@Override
	public DebugVMWrapper getVM() {
		return fVM;
	}

	@Override
	public void setVM(IOScriptVM remoteVM) {
		// Each call builds a new wrapper that also receives this process, replacing any earlier
		// wrapper.
		fVM = new DebugVMWrapper(remoteVM, this);
	}

	@Override
	public IOScriptVMProcess getRemoteVMProcessHandle() {
		return fProcessConnector;
	}

	@Override
	public void setRemoteVMProcessHandle(IOScriptVMProcess processConnector) {
		fProcessConnector = processConnector;
	}

	@Override
	public VMProcessListener getProcessListener() {
		return fProcessListener;
	}

	@Override
	public void setProcessListener(VMProcessListener processListener) {
		this.fProcessListener = processListener;
	}

	private class LaunchListener extends AbstractLaunchListener {
		
		LaunchListener(ILaunch launch) {
			super(launch);
		}
		
		@Override
        public void launchesRemoved(ILaunch[] launches) {
            // Cleanup runs only when isMyLaunch accepts the removed launches; unregistering
            // afterwards stops further callbacks.
            if (isMyLaunch(launches)) {
                ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] { fConsole });
                DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
            }
        }
	}


}
