/*
 * Debug target for one OScript process, modelled with a single OScriptThread. The constructor
 * registers it as a breakpoint listener and breakpoint-manager listener, and setTerminated
 * unregisters both. VM thread statuses arrive through handleDebug, which turns breakpoint,
 * debug-break and yield statuses into suspend events, any unrecognised status into a suspend
 * carrying the script error, and the remaining known statuses into a resume. Breakpoint additions,
 * removals, changes and the skip-all toggle are forwarded to the OScriptVMBreakpointManager for
 * this target. serverStarted attaches a remote VM to the process once it is available.
 */
package com.weldero.oclipse.debug;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.IHLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.ui.breakpoints.AbstractOScriptLineBreakpoint;
import com.weldero.oclipse.debug.ui.breakpoints.OScriptVMBreakpointManager;
import com.weldero.oclipse.filesystem.ScriptFileManager;
import com.weldero.oclipse.model.oscript.IOScriptProject;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oscript.IOScriptVM;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.IBreakpointManagerListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;

public final class OScriptDebugTarget extends OScriptDebugElement implements IDebugTarget, IBreakpointManagerListener {
	/** our logger */
	private static final IHLogger log = HLogger.getLogger();
	
	private final IOScriptProcess fProcess;
	private final String fName; 
	/**
	 * The target's own termination flag, set once by setTerminated.
	 */
	private boolean isTerminated;
	/**
	 * Returned by getThreads; replaced by an empty array at termination while fThread stays
	 * referenced.
	 */
	private OScriptThread[] fThreads;
	private OScriptThread fThread;
	
	public OScriptDebugTarget(IOScriptProcess process, boolean isRemote) throws CoreException {
		// No target is passed to the superclass because getDebugTarget is overridden to return
		// this.
		super(null);
		
		// name depending on whether this is a remote or embedded VM target
		fName = isRemote ? "Remote OScript Process" : "OScript Process";
		fProcess = process;
		isTerminated = false;
		fThread = new OScriptThread(this);
		fThreads = new OScriptThread[] {fThread};
		
		// Both registrations stay active until setTerminated removes them.
		DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
		DebugPlugin.getDefault().getBreakpointManager().addBreakpointManagerListener(this);
		fireCreationEvent();
	}
	
	/**
	 * Returns true when the target was suspended and false when it was resumed; BREAKPOINT and
	 * DEBUGBREAK both report a BREAKPOINT event, while YIELD reports STEP_END.
	 */
	boolean handleDebug(int kilThreadStatus) throws DebugException {
		DebugVMWrapper vm = getVM();

		if (kilThreadStatus == vm.constant_KIL_STATUS_BREAKPOINT()) {
			HLogger.getLogger().debug("Eclipse DebugTarget received debug event: BREAKPOINT -> suspending.");
			setSuspended(DebugEvent.BREAKPOINT);
			return true;
		} else if (kilThreadStatus == vm.constant_KIL_STATUS_DEBUGBREAK()) {
			HLogger.getLogger().debug("Eclipse DebugTarget received debug event: DEBUG_BREAK -> suspending.");
			setSuspended(DebugEvent.BREAKPOINT);
			return true;
		} else if (kilThreadStatus == vm.constant_KIL_STATUS_YIELD()) {
			HLogger.getLogger().debug("Eclipse DebugTarget received debug event: YIELD -> suspending.");
			setSuspended(DebugEvent.STEP_END);
			return true;
		} else if (isScriptError(kilThreadStatus)) {
			return handleScriptError(kilThreadStatus);
		}
		
		HLogger.getLogger().debug("Eclipse DebugTarget received debug event (%d) but does not feel responsible for it -> "
								  + "resuming.", kilThreadStatus);
		// Reached for KILL, RETURN and USER_BREAK, which resume the thread.
		setResumed(DebugEvent.CLIENT_REQUEST);
		return false;
	}

	/**
	 * VM status indicates a script error -> treat as a suspend and attach
	 * the error status to the suspended thread.
	 */
	private boolean handleScriptError(int kilThreadStatus) throws DebugException {
		DebugVMWrapper vm = getVM();
		if (isScriptError(kilThreadStatus)) {
			// The VM supplies the message for the status; it goes to the plugin log and the logger
			// and is then stored on the thread before the suspend event.
			String errMsg = vm.getErrorMessage(kilThreadStatus);
			OclipsePlugin.logError(errMsg);
			HLogger.getLogger().error("Script error: '%s' (%d) -> suspending", errMsg, kilThreadStatus);
			setSuspended(DebugEvent.CLIENT_REQUEST, kilThreadStatus, errMsg);
			return true;
		}
		return false;
	}

	private boolean isScriptError(int kilStatus) {
		DebugVMWrapper vm = getVM();
		// Example: a status equal to KILL matches one of the six constants, so the method returns
		// false and handleDebug resumes.
		if (kilStatus != vm.constant_KIL_STATUS_BREAKPOINT() &&
			kilStatus != vm.constant_KIL_STATUS_DEBUGBREAK() &&
			kilStatus != vm.constant_KIL_STATUS_KILL() &&
			kilStatus != vm.constant_KIL_STATUS_RETURN() &&
			kilStatus != vm.constant_KIL_STATUS_USER_BREAK() &&
			kilStatus != vm.constant_KIL_STATUS_YIELD()) {
			return true;
		}
		return false;
	}


	public ILaunch getLaunch() {
		return fProcess.getLaunch();
	}
	
	public IOScriptProcess getProcess() {
		return fProcess;
	}
	
	public OScriptDebugTarget getDebugTarget() {
		return this;
	}
	
	public OScriptThread[] getThreads() throws DebugException {
		return fThreads;
	}
	
	public boolean hasThreads() throws DebugException {
		// Follows the single thread's state, not the contents of fThreads.
		return !fThread.isTerminated();
	}
	
	public String getName() throws DebugException {
		return fName;
	}
	
	/**
	 * Accepts a breakpoint of this model when its marker's project is the launch project, or when
	 * that project's OScript server equals the server of the launch project; breakpoints without a
	 * marker are rejected.
	 */
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		if (breakpoint.getModelIdentifier().equals(getModelIdentifier())) {
			IMarker marker = breakpoint.getMarker();
			if (marker != null) {
			  IProject markerProject = marker.getResource().getProject();
			  IProject debuggerProject = getProject();
			  if (markerProject.equals(debuggerProject)) { 
				  return true;
			  }

              // the breakpoint's project may define a server that is configured
              // to run on this project (e.g. shared server for web application project).
              IOScriptProject osproject = OScriptModelManager.getOScriptModel().getProject(markerProject);
              IOScriptServer osserver = OScriptModelManager.getOScriptModel().getServer(debuggerProject);
			  // Either lookup can yield null, and then the shared-server case is not accepted.
			  if (osproject != null && osserver != null) {
                  // this debugger is for that same server?
            	  IOScriptServer server = osproject.getOScriptServer();
            	  if (osserver.equals(server)) {
            		  return true;
            	  }
			  }
              
			}
		}
		return false;
	}

	/**
	 * Called when the skip-all toggle changes; enabled false means skip. Only individually enabled
	 * breakpoints of this model are set in or cleared from the VM, and the workspace breakpoints
	 * themselves are left unchanged.
	 */
	@Override
	public void breakpointManagerEnablementChanged(boolean enabled) {
		try {
			log.debug(String.format("Skip all breakpoints: %b", !enabled));
			OScriptVMBreakpointManager vmBreakpointMgr = OScriptVMBreakpointManager.getInstance(this);
			IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
			List<IBreakpoint> enabledBreakpoints = Arrays
					.stream(breakpointManager.getBreakpoints(getModelIdentifier()))
					.filter(breakpoint -> isBreakpointEnabledChecked(breakpoint))
					.collect(Collectors.toList());

			if(enabled) {
				vmBreakpointMgr.setBreakpoints(enabledBreakpoints);
			}else {
				vmBreakpointMgr.clearBreakpoints(enabledBreakpoints);
			}
		} catch (CoreException e1) {
			OclipsePlugin.logError("Handling skip all breakpoints failed: ", e1);
		}
	}

	/**
	 * A breakpoint whose enabled state cannot be read is treated as disabled.
	 */
	private static boolean isBreakpointEnabledChecked(IBreakpoint breakpoint) {
		try {
			return breakpoint.isEnabled();
		} catch (CoreException e) {
			return false;
		}
	}
	
	public void breakpointAdded(IBreakpoint breakpoint) {
		// Only the model identifier is checked here, not supportsBreakpoint.
		if (breakpoint.getModelIdentifier().equals(getModelIdentifier())) {
			try {
				log.debug("DebugTarget: add breakpoint.");
				OScriptVMBreakpointManager.getInstance(this).setBreakpoint(breakpoint);
			} catch (CoreException e) {
				OclipsePlugin.logError("Failed to add breakpoint in OScriptVM.", e);
			}
		}
	}

	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
		if (breakpoint.getModelIdentifier().equals(getModelIdentifier())) {
			try {
				log.debug("DebugTarget: remove breakpoint.");
				if (breakpoint instanceof AbstractOScriptLineBreakpoint) {
					AbstractOScriptLineBreakpoint lbp = (AbstractOScriptLineBreakpoint)breakpoint;
					// The secondary marker is removed before the breakpoint is cleared from the
					// VM.
					lbp.removeSecondaryMarker();
				}
				OScriptVMBreakpointManager.getInstance(this).clearBreakpoint(breakpoint);
			} catch (CoreException e) {
				OclipsePlugin.logError("Failed to clear breakpoint in OScriptVM.", e);
			}
		}
	}

	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
		if (breakpoint.getModelIdentifier().equals(getModelIdentifier())) {
			try {
				log.debug("DebugTarget: change breakpoint.");
				// Only CHANGED deltas of line breakpoints are handled; the delta carries the
				// attribute values from before the change.
				if (delta != null && breakpoint instanceof AbstractOScriptLineBreakpoint && delta.getKind() == IResourceDelta.CHANGED) {
					// enabled state changed: toggle in VM.
					// line number changed: set correct line.
					boolean deltaEnable = delta.getAttribute(IBreakpoint.ENABLED, true);
					// Example: the delta holds enabled=true and the breakpoint now reports false,
					// so it is cleared from the VM.
					if (breakpoint.isEnabled() != deltaEnable) {
						if(breakpoint.isEnabled()) {
							OScriptVMBreakpointManager.getInstance(this).setBreakpoint(breakpoint);
						} else {
							OScriptVMBreakpointManager.getInstance(this).clearBreakpoint(breakpoint);
						}				
					}
					int deltaLineNo = delta.getAttribute(IMarker.LINE_NUMBER, ((AbstractOScriptLineBreakpoint)breakpoint).getLineNumber());
					int bpLineNo = ((AbstractOScriptLineBreakpoint)breakpoint).getLineNumber();
					if (bpLineNo != deltaLineNo && breakpoint.isEnabled()) {						
						OScriptVMBreakpointManager.getInstance(this).setBreakpoint(breakpoint);
					}
				} 
			} catch (CoreException e) {
				OclipsePlugin.logError("Failed to add breakpoint in OScriptVM.", e);
			}
		}
	}


	public boolean supportsStorageRetrieval() {
		return false;
	}

	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		return null;
	}

	public boolean canDisconnect() {
		return false;
	}

	public boolean isDisconnected() {
		return false;
	}

	public void disconnect() throws DebugException {
		// disconnecting is not supported
	}

	private void setSuspended(int detail) {
		// The thread is updated before the event fires so listeners see the suspended state.
		fThread.setSuspended(detail);
		fireSuspendEvent(detail);
	}
	
	private void setSuspended(int detail, int kilStatus, String errMsg) {
		// update the suspended-thread with error status 
		fThread.setError(kilStatus, errMsg);
		setSuspended(detail);
	}
	
	public boolean canSuspend() {
		return fThread.canSuspend();
	}

	public boolean isSuspended() {
		return fThread.isSuspended();
	}

	/**
	 * Suspension happens only through VM statuses passed to handleDebug.
	 */
	public void suspend() throws DebugException {
		// suspending on request is not supported
	}

	public boolean canResume() {
		return fThread.canResume();
	}

	public void resume() throws DebugException {
		setResumed(DebugEvent.CLIENT_REQUEST);
	}

	private void setResumed(int detail) throws DebugException {
		// The thread is updated before the resume event fires.
		fThread.setResumed(detail);
		fireResumeEvent(DebugEvent.CLIENT_REQUEST);
	}
	
	private void setTerminated() throws DebugException {
		// Runs at most once: it terminates the thread, empties fThreads, fires the terminate event
		// and then terminates the process.
		if (!isTerminated) {
			isTerminated = true;
		    if (!fThread.isTerminated()) {
		    	fThread.terminate();
		    }
		    fThreads = new OScriptThread[0];
		    fireTerminateEvent();
		    try {
		    	getDebugTarget().getProcess().terminate();
		    
		    } finally {
		    	// Done in finally so the listeners are removed even when terminating the process
		    	// throws.
		    	DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
		    	DebugPlugin.getDefault().getBreakpointManager().removeBreakpointManagerListener(this);
		    }
		}
	}
	
	public boolean canTerminate() {
		if (fThread.canTerminate() && !isTerminated) {
			return true;
		}		
		return false;
	}

	public boolean isTerminated() {
		// True only when both the thread and the target's own flag report termination.
		if (fThread.isTerminated() && isTerminated) {
		  return true;
		}
		return false;
	}

	public void terminate() throws DebugException {
		setTerminated();
	}

	void serverStarted(IOScriptVM remoteVM) {
		getProcess().setVM(remoteVM);
		// The launch project's script file associations are cleared once the remote VM is set.
		ScriptFileManager.getInstance().clearScriptAssociationsForProject(getProject());
	}
}
