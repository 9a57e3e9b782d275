package com.weldero.oclipse.debug;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.ui.variables.OScriptRegisterGroup;
import com.weldero.oclipse.vm.VMRegistry;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;

/**
 * An OScriptThread provides an Eclipse UI proxy for the currently active debug
 * session on the VM. The OScriptThread catches debug events in the
 * VM, queries the VM for additional information (like stack frames) and sends
 * debug commands (like step-into) to the VM.
 */
public final class OScriptThread extends OScriptDebugElement implements IThread {

	/**
	 * UNKNOWN and TERMINATED are never queued by this class. TERMINATED is only set directly by
	 * terminate().
	 */
	public enum ThreadStatus {
		UNKNOWN, SUSPENDED_BREAKPOINT, SUSPENDED_STEP_END, SCRIPT_ERROR, STEPPING_IN, STEPPING_OVER, STEPPING_OUT, RESUMED, TERMINATED
	}

	/**
	 * Holds the status code and message passed to setError(). They are read when a SCRIPT_ERROR
	 * update is processed and cleared on resume.
	 */
	private class LastError {
		private int fKILStatus;
		private String fErrMsg;

		public LastError(int status, String msg) {
			fKILStatus = status;
			fErrMsg = msg;
		}

		public int getfKILStatus() {
			return fKILStatus;
		}

		public String getfErrMsg() {
			return fErrMsg;
		}
	}

	/**
	 * OScriptThread has its own thread to handle status updates. Requested
	 * status changes are taken from a queue and carried out one after the
	 * other until the thread is terminated.
	 */
	private class ThreadStatusUpdater extends Thread {
		public ThreadStatusUpdater() {
			super("OScript Thread Status Update");
		}

		@Override
		public void run() {
			try {
				// The terminated check only runs between items. take() blocks until another status
				// is queued or the thread is interrupted.
				while (!isTerminated()) {
					ThreadStatus newStatus = threadStatusUpdateQueue.take();
					if (newStatus != null) {
						switch (newStatus) {
						case SUSPENDED_BREAKPOINT: {
							doSuspend(DebugEvent.BREAKPOINT);
							break;
						}
						case SUSPENDED_STEP_END: {
							doSuspend(DebugEvent.STEP_END);
							break;
						}
						case SCRIPT_ERROR: {
							doSuspendOnError();
							break;
						}
						case STEPPING_IN: {
							doStep(DebugEvent.STEP_INTO);
							break;
						}
						case STEPPING_OVER: {
							doStep(DebugEvent.STEP_OVER);
							break;
						}
						case STEPPING_OUT: {
							doStep(DebugEvent.STEP_RETURN);
							break;
						}
						case RESUMED: {
							doResume();
							break;
						}
						default: {
							HLogger.getLogger().debug("Unknown thread status '%d' requested.", newStatus);
						}
						}
						// The status is stored only after its handler has run, so isSuspended()
						// inside a handler still sees the previous status. Unknown values are
						// stored as well. Nothing is stored once the thread is terminated.
						if (!isTerminated())
							debugStatus = newStatus;
					}
				}
			} catch (InterruptedException e) {
				HLogger.getLogger().debug("OScriptThread status update thread interrupted - debugging ends.");
			}
		}

		/**
		 * Asks the debugger backend to resume and clears a pending error state.
		 */
		private void doResume() {
			try {
				DebugVMWrapper vm = getVM();
				HLogger.getLogger().debug("Eclipse OScriptThread is sending resume.");
				int status = vm.resume();
				// A status of 0 means the VM accepted the request. Any other value is logged and
				// no resume event is fired.
				if (status == 0) {
					OScriptThread.this.hasError = false;
					fireResumeEvent(DebugEvent.CLIENT_REQUEST);
				} else {
					OclipsePlugin.log(new Status(IStatus.ERROR, OclipsePlugin.getID(), "Resume failure."));
				}
				// The error state is dropped only once the VM resumed. After a failed resume it
				// stays, so resume is still offered.
				if (status == 0) {
					OScriptThread.this.hasError = false;
					OScriptThread.this.lastError = null;
				}
			} catch (RemoteException e) {
				OclipsePlugin.log(e);
			}

		}

		/**
		 * Invoked for runtime errors in the OScript
		 */
		private void doSuspendOnError() {
			doSuspend(DebugEvent.BREAKPOINT);
			OScriptThread.this.hasError = true;
			ISafeRunnable code = new ISafeRunnable() {

				@Override
				public void run() throws Exception {
					// getTopStackFrame() loads the frames on demand if the list is empty.
					OScriptStackFrame topFrame = (OScriptStackFrame) getTopStackFrame();
					// Without a prior setError() call there is no marker and no dialog.
					if (topFrame != null && lastError != null) {
						String locationInfo = topFrame.getName();
						Integer lineNumber = topFrame.getLineNumber();
						IFile sourceFile = topFrame.getSourceFile();
						addRuntimeErrorMarker(lastError.getfErrMsg(), sourceFile, lineNumber);
						// The KIL status prints as eight hex digits, e.g. 255 gives "0x000000ff".
						OclipsePlugin.showErrorDialog("Script Error", String.format(
								"%s (0x%08x)\n\nAt: %s\nIn: '%s' (line %d)", lastError.getfErrMsg(),
								lastError.getfKILStatus(), locationInfo,
								sourceFile != null ? sourceFile.getName() : "unknown", lineNumber));
					}
				}
			};
			// SafeRunner catches failures from the marker or dialog code, so they cannot end the
			// updater loop.
			SafeRunner.run(code);
		}

		/**
		 * Standard suspend operation caused by a breakpoint hit or when finishing a step.
		 * The detail code is either BREAKPOINT or STEP_END.
		 * @param detail a DebugEvent detail code
		 */
		private void doSuspend(int detail) {
			try {
				// An already suspended thread is left as is. Frames are reloaded before the event
				// so listeners see the current stack.
				if (!isSuspended()) {
					loadStackFrames();
					fireSuspendEvent(detail);
				}
			} catch (DebugException e) {
				OclipsePlugin.log(new Status(IStatus.ERROR, OclipsePlugin.getID(), "Suspend operation failed."));
			}

		}

		/**
		 * Asks the debugger backend to step.
		 * @param detail one of STEP_INTO, STEP_OVER or STEP_RETURN 
		 */
		private void doStep(int detail) {
			HLogger.getLogger().debug("Eclipse OScriptThread is sending step.");
			// status stays 0 for an unexpected detail code, which would fire a resume event.
			// Callers only pass the three step codes.
			int status = 0;
			switch (detail) {
			case DebugEvent.STEP_INTO:
				status = getVM().in();
				break;
			case DebugEvent.STEP_OVER:
				status = getVM().step();
				break;	
			case DebugEvent.STEP_RETURN:
				status = getVM().out();
				break;
			}
			if (status == 0) {
				fireResumeEvent(detail);
			} else {
				OclipsePlugin.log(new Status(IStatus.ERROR, OclipsePlugin.getID(), "Step operation failed."));
			}
		}

	}

	private BlockingQueue<ThreadStatus> threadStatusUpdateQueue = new LinkedBlockingQueue<ThreadStatus>();
	private final ThreadStatusUpdater threadStatusUpdateThread;
	private ThreadStatus debugStatus;
	private LastError lastError;
	private boolean hasError;
	private IRegisterGroup[] registerGroups;

	/**
	 * The stack frames of the suspended thread, loaded on demand.
	 */
	private List<IStackFrame> fFrames = Collections.synchronizedList(new ArrayList<IStackFrame>());

	/**
	 * Constructor.
	 * 
	 * @param target
	 *            The debug target this thread is working on.
	 */
	public OScriptThread(OScriptDebugTarget target) {
		super(target);
		// A new thread starts as running, with no frames and no error.
		debugStatus = ThreadStatus.RESUMED;
		hasError = false;
		threadStatusUpdateThread = new ThreadStatusUpdater();
		// The updater must run before any status is queued, otherwise offered statuses would sit
		// unprocessed.
		threadStatusUpdateThread.start();
		this.fFrames.clear();
		fireCreationEvent();
	}

	// of IThread

	@Override
	public boolean canResume() {
		// A pending script error also allows resume, because it is the only way out of the error
		// state.
		if (isSuspended() || hasError) {
			return true;
		} else
			return false;
	}

	@Override
	public boolean canSuspend() {
		// Always false, since suspend() does nothing.
		return !true;
	}

	@Override
	public boolean isSuspended() {
		if ( debugStatus == ThreadStatus.SUSPENDED_BREAKPOINT 
				|| debugStatus == ThreadStatus.SUSPENDED_STEP_END 
				|| hasError) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void resume() throws DebugException {
		// Only queues the request. The VM is called later on the updater thread, so this returns
		// at once.
		threadStatusUpdateQueue.offer(ThreadStatus.RESUMED);
	}

	/**
	 * Maps VM-reported resume detail codes to queued statuses. Other codes are ignored without
	 * logging.
	 */
	public void setResumed(int detail) {
		switch (detail) {
			case DebugEvent.CLIENT_REQUEST: {
				threadStatusUpdateQueue.offer(ThreadStatus.RESUMED);
				break;
			} 
			case DebugEvent.STEP_INTO: {
				threadStatusUpdateQueue.offer(ThreadStatus.STEPPING_IN);
				break;
			}
			case DebugEvent.STEP_OVER: {
				threadStatusUpdateQueue.offer(ThreadStatus.STEPPING_OVER);
				break;
			}
			case DebugEvent.STEP_RETURN: {
				threadStatusUpdateQueue.offer(ThreadStatus.STEPPING_OUT);
				break;
			}
		}
	}
	
	@Override
	public void suspend() throws DebugException {
	}

	public void setSuspended(int detail) {
		if (detail == DebugEvent.BREAKPOINT) {
			threadStatusUpdateQueue.offer(ThreadStatus.SUSPENDED_BREAKPOINT);
		} else if (detail == DebugEvent.STEP_END) {
			threadStatusUpdateQueue.offer(ThreadStatus.SUSPENDED_STEP_END);
		} else if (detail == DebugEvent.CLIENT_REQUEST) {
			// A CLIENT_REQUEST suspend is treated as a script runtime error.
			threadStatusUpdateQueue.offer(ThreadStatus.SCRIPT_ERROR);
		} else {
			HLogger.getLogger().debug("Unexpected detail code (%d) - cannot suspend thread.", detail);
		}
	}
	
	/**
	 * Must be called before the matching setSuspended(CLIENT_REQUEST) is processed, or the error
	 * is not reported.
	 */
	public void setError(int kilStatus, String errMsg) {
		this.lastError = new LastError(kilStatus, errMsg);
	}

	@Override
	public boolean isStepping() {
		if (  debugStatus == ThreadStatus.STEPPING_IN
				|| debugStatus == ThreadStatus.STEPPING_OUT
				|| debugStatus == ThreadStatus.STEPPING_OVER) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean canStepOver() {
		// While a script error is pending, stepping is disabled and only resume is offered.
		if (isSuspended() && !hasError)
			return true;
		else
			return false;
	}

	@Override
	public boolean canStepInto() {
		if (isSuspended() && !hasError)
			return true;
		else
			return false;
	}

	@Override
	public boolean canStepReturn() {
		if (isSuspended() && !hasError)
			return true;
		else
			return false;
	}

	@Override
	public void stepInto() throws DebugException {
		step(DebugEvent.STEP_INTO);
	}

	@Override
	public void stepOver() throws DebugException {
		step(DebugEvent.STEP_OVER);
	}

	@Override
	public void stepReturn() throws DebugException {
		step(DebugEvent.STEP_RETURN);
	}

	private void step(int event) throws DebugException {
		switch (event) {
			case DebugEvent.STEP_INTO:
				threadStatusUpdateQueue.offer(ThreadStatus.STEPPING_IN);
				break;
			case DebugEvent.STEP_OVER:
				threadStatusUpdateQueue.offer(ThreadStatus.STEPPING_OVER);
				break;	
			case DebugEvent.STEP_RETURN:
				threadStatusUpdateQueue.offer(ThreadStatus.STEPPING_OUT);
				break;
		}
	}

	// of ITerminate

	@Override
	public boolean canTerminate() {
		return !isTerminated();
	}

	@Override
	public boolean isTerminated() {
		if (debugStatus==ThreadStatus.TERMINATED)
			return true;
		return false;
	}

	@Override
	public void terminate() throws DebugException {
		// Set directly rather than queued, so isTerminated() is true immediately. The updater
		// thread is interrupted so it does not stay blocked waiting for another item.
		debugStatus = ThreadStatus.TERMINATED;
		threadStatusUpdateThread.interrupt();
		fireTerminateEvent();
		getDebugTarget().terminate();
	}

	// of IThread

	@Override
	public IStackFrame getTopStackFrame() throws DebugException {
		// Frames are loaded lazily. The lock makes the empty check and the load one step against
		// concurrent callers.
		if (isSuspended()) {
			synchronized (fFrames) {
				if (fFrames.size() == 0) {
					loadStackFrames();
				}
			}
			// Reads outside the lock. The synchronized list keeps single calls consistent.
			if (fFrames.size() > 0)
				return fFrames.get(0);
		}
		return null;
	}

	@Override
	public IStackFrame[] getStackFrames() throws DebugException {
		if (isSuspended()) {
			synchronized (fFrames) {
				if (fFrames.size() == 0) {
					loadStackFrames();
				}
			}
			IStackFrame frameArray[] = new IStackFrame[fFrames.size()];
			return fFrames.toArray(frameArray);
		} else {
			// Not suspended means no frames, returned as an empty array rather than null.
			return new OScriptStackFrame[0];
		}
	}

	@Override
	public boolean hasStackFrames() throws DebugException {
		if (isSuspended()) {
			synchronized (fFrames) {
				if (fFrames.size() == 0) {
					loadStackFrames();
				}
			}
			if (fFrames.size() > 0)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	/**
	 * The priority of this thread. It is always 0.
	 * 
	 * @return Priority
	 */
	@Override
	public int getPriority() throws DebugException {
		return 0;
	}

	/**
	 * Returns the fixed display name of this thread.
	 * 
	 * @return The name of this thread.
	 */
	@Override
	public String getName() throws DebugException {
		return "OScript Thread";
	}

	/**
	 * Breakpoints are currently not tracked for any OScript thread.
	 * 
	 * @return An empty array of IBreakpoints.
	 */
	@Override
	public IBreakpoint[] getBreakpoints() {
		return new IBreakpoint[0];
	}

	/**
	 * Loads the stack frames for the thread.
	 * 
	 * @throws DebugException
	 *             if loading the stack frames fails.
	 */
	private void loadStackFrames() throws DebugException {

		DebugVMWrapper vm = getVM();
		int count = vm.nFrames();

		// A count of 0 gives an empty list. Only a negative count is rejected.
		if (count < 0)
			throw createDebugException(new OclipseCoreException(
					"Content Server returned illegal number of frames: " + count));

		synchronized (fFrames) {
			this.fFrames.clear();
			for (int i = 0; i < count; i++) {
				// Frame IDs are 1-based with the top frame first: a count of 3 gives IDs 1, 2, 3,
				// and fFrames.get(0) has ID 1.
				int fID = i + 1; // start numbering from 1
				this.fFrames.add(new OScriptStackFrame(this, fID));
			}
		}

	}
	
	protected void addRuntimeErrorMarker(String message, IFile file, Integer lineNumber) {
		if (file == null) {
			return;
		}
		IMarker marker = null;
		try {
			// DEPTH_ZERO and no subtypes: only markers of exactly this type on this file are
			// searched.
			IMarker[] markers = file.findMarkers("com.weldero.cside.oscriptRuntimeErrorMarker", false, IResource.DEPTH_ZERO);
			// An error on a line that already has a marker updates its message instead of adding a
			// second marker.
			if (markers.length > 0 && lineNumber != null) {
				for (IMarker m : markers) {
					if (lineNumber.equals(m.getAttribute(IMarker.LINE_NUMBER))) {
						marker = m;
						marker.setAttribute(IMarker.MESSAGE, message);
					}
				}
			}
			// A null line number always creates a new marker without a line attribute.
			if ( marker == null) {
				marker = file.createMarker("com.weldero.cside.oscriptRuntimeErrorMarker");
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
				marker.setAttribute(IMarker.MESSAGE, message);
				if (lineNumber!=null) marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
			}
		} catch (CoreException e) {
			OclipsePlugin.log(e);
		}
	}

	public IRegisterGroup[] getRegisters(int frameID) {
		try {
			// One register group is cached for the last requested frame. It is rebuilt only when
			// the frame ID changes.
			if (registerGroups == null || registerGroups[0] == null || !(registerGroups[0] instanceof OScriptRegisterGroup)
					|| ((OScriptRegisterGroup)registerGroups[0]).getFrameID() != frameID) {
				IDebugTarget target = getDebugTarget();
				if (target instanceof OScriptDebugTarget) {
					registerGroups = new IRegisterGroup[1];
					registerGroups[0] = new OScriptRegisterGroup((OScriptDebugTarget)target, frameID);
				}
			}
			((OScriptRegisterGroup)registerGroups[0]).reload(getVM().getRemoteVM().getRegisters(frameID));
			return registerGroups;
		} catch (RemoteException e) {
			// A remote failure triggers a vitality check of the project's VM and yields no
			// registers.
			VMRegistry.getInstance().checkVitality(getProject());
			OclipsePlugin.log(e);
			return new IRegisterGroup[0];
		}
	}
}
