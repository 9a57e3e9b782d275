/*
 * An RMI callback object that a launched OScript VM process reaches through the launch's RMI
 * registry. The constructor picks a registry name, and bind() publishes the object under it. The
 * remote process then calls started(), which gives the launch's first process the remote handle,
 * creates a VM whose inner listener relays debug callbacks to the launch's debug target, records
 * that VM per project in VMRegistry and runs the VM startup. alive() holds the remote caller
 * blocked on aliveLock until unbind() wakes it, and both stopping() and unbind() drop the
 * project's VM entry.
 */
package com.weldero.oclipse.debug;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.rmi.OclipseRMIRegistry;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oclipse.vm.process.IOScriptVMProcess;
import com.weldero.oclipse.vm.process.IVMProcessListener;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.IOScriptVMListener;

import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.text.MessageFormat;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;

/**
 * RMI Remote Object that is bound to the RMI registry so that the VM process can call back
 * after it has been created.
 */
class VMProcessListener extends UnicastRemoteObject implements IVMProcessListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Prefix of generated registry names: thread id 12 with a millisecond count of 5000 gives
	 * "DebugProcessListener_12_5000".
	 */
	private static final String OSCRIPT_VMLISTENER = "DebugProcessListener";

	/**
	 * Set once in the constructor, where it decides whether a caller-supplied name is used.
	 */
	private boolean isRemoteDebugProject = false;
	private String name;
	private ILaunch launch;
	/**
	 * Monitor that alive() waits on and unbind() notifies, which keeps a remote alive() call open
	 * until the listener is unbound.
	 */
	private Object aliveLock = new Object();
	/**
	 * Key under which the VM is registered and removed in VMRegistry; asserted non-null and to
	 * have the livelink nature enabled.
	 */
	private IProject project;

	/**
	 * isNatureEnabled can throw CoreException, which is passed on to the caller; a failed Assert
	 * throws before any field is set; launch is not checked here but later methods dereference it.
	 */
	VMProcessListener(ILaunch launch, IProject project, boolean isRemoteDebugProject, String debugObjectName) throws RemoteException, CoreException {
		HLogger.getLogger().trace("VMProcessListener Create (project=%s RemoteDebug=%b DebugName=%s) ", project, isRemoteDebugProject, debugObjectName);	
		Assert.isNotNull(project);
		Assert.isTrue(project.isNatureEnabled("com.weldero.cside.livelinkNature"));
		this.launch = launch;
		this.project= project;
		this.isRemoteDebugProject=isRemoteDebugProject;
		/*
		 * Create a name out of thread id and current time millis or if this is remote debugging scenario 
		 * and != null the passed in name
		 */
		if (this.isRemoteDebugProject && debugObjectName != null)
		{
			// Used only when both conditions hold; remote debugging with a null name still falls
			// through to a generated name.
			this.name = debugObjectName;			
		}

		else
		{
			// create an unique name with the current thread id and time in millis
			name = OSCRIPT_VMLISTENER + '_' + Thread.currentThread().getId() + '_' + System.currentTimeMillis();
		}
		HLogger.getLogger().trace("VMProcessListener assigned name %s", name);
	}

	/**
	 * rebind replaces any object already bound under this name. Registry or configuration failures
	 * are only logged, so the caller gets no signal that binding failed.
	 */
	public void bind() {
		try {
			HLogger.getLogger().trace("VMProcessListener binding remote object to name %s", this.name);
			// OClipse Rebind this Debug Listener
			OclipseRMIRegistry.getInstance(this.launch.getLaunchConfiguration()).rebind(name, this);
			OclipsePlugin.log(MessageFormat.format("Bind {0} with RMI registry on {1}.",name , OclipseRMIRegistry.getRMIRegistryPort(this.launch.getLaunchConfiguration())));
		} catch (AccessException rmiEx) {
			// AccessException extends RemoteException and must be caught first; all three clauses
			// log the same text with the configured port.
			OclipsePlugin.logError(MessageFormat.format("Could not bind {0} with RMI registry on {1}.", name , OclipseRMIRegistry.getRMIRegistryPort(this.launch.getLaunchConfiguration())), rmiEx );
		} catch (RemoteException rmiEx) {
			OclipsePlugin.logError(MessageFormat.format("Could not bind {0} with RMI registry on {1}.", name , OclipseRMIRegistry.getRMIRegistryPort(this.launch.getLaunchConfiguration())), rmiEx );
		} catch (CoreException rmiEx) {
			OclipsePlugin.logError(MessageFormat.format("Could not bind {0} with RMI registry on {1}.", name , OclipseRMIRegistry.getRMIRegistryPort(this.launch.getLaunchConfiguration())), rmiEx );
		}	
	}
	
	/**
	 * Wakes any thread blocked in alive() before touching the registry. If the name was not bound,
	 * NotBoundException skips the VMRegistry removal as well and nothing is logged.
	 */
	public void unbind() {
		HLogger.getLogger().trace("VMProcessListener unbind remote object from name %s", this.name);
		// notifyAll must run while holding the monitor, otherwise it throws
		// IllegalMonitorStateException.
		synchronized (this.aliveLock) {
			aliveLock.notifyAll();
		}
		try {
			// OClipse Unbind this Debug Listener
			OclipseRMIRegistry.getInstance(this.launch.getLaunchConfiguration()).unbind(name);
			OclipsePlugin.trace(MessageFormat.format("Unbind {0} with RMI registry on {1}.",name , OclipseRMIRegistry.getRMIRegistryPort(this.launch.getLaunchConfiguration())));
			//Remove this VM from the VM-Registry
			VMRegistry.getInstance().removeVM(project);
		} catch (NotBoundException e) {
			//we ignore this, just do not log it
		} catch (AccessException e) {
			OclipsePlugin.logError("Could not unbind VMProcessListener with RMI registry on port: " + OclipseRMIRegistry.getRMIRegistryPort(this.launch.getLaunchConfiguration()),e);
		} catch (RemoteException e) {
			OclipsePlugin.logError("Could not unbind VMProcessListener with RMI registry on port: " + OclipseRMIRegistry.getRMIRegistryPort(this.launch.getLaunchConfiguration()),e);
		} catch (CoreException e) {
			OclipsePlugin.logError("Could not unbind VMProcessListener with RMI registry on port: " + OclipseRMIRegistry.getRMIRegistryPort(this.launch.getLaunchConfiguration()),e);
		}			
	}

	/**
	 * @return name of this Listener. This is the passed in debug object name if the project is a remote debug project and a name was given, otherwise OSCRIPT_VMLISTENER followed by the current thread id and current time in millis
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Called remotely once the VM process is up; the steps run in order, and a RemoteException at
	 * any of them skips the rest, including vmStarted.
	 */
	@Override
	public void started(final IOScriptVMProcess vmProcess){
		try {
			// getClientHost only works inside an RMI call; when it throws, the exception is logged
			// and start-up continues.
			OclipsePlugin.trace("OScript VM host connected: " + getClientHost());
		} catch (ServerNotActiveException e) {
			OclipsePlugin.log(e);		
		}
		// Relies on the launch's first process being an IOScriptProcess, so the remote handle goes
		// to it before the VM is created.
		IOScriptProcess iosProcess = (IOScriptProcess)this.launch.getProcesses()[0];
		iosProcess.setRemoteVMProcessHandle(vmProcess);

		try {
			// The OScriptVMListener is exported as a remote object on construction and is handed
			// to the remote side here.
			IOScriptVM vm = vmProcess.newVM(new OScriptVMListener(this.launch),true);
			//Fire a change-Event for possible DebugTargets
	        OScriptDebugTarget t = (OScriptDebugTarget) launch.getDebugTarget();
	        // With no debug target yet, the notification is skipped and start-up goes on.
	        if(t!= null){
	        	t.serverStarted(vm);
	        }
			OclipsePlugin.trace("OScript VM startup completed.");
			//Add this VM to the VM-Registry
			VMRegistry vmRegistry = VMRegistry.getInstance();
			// Removing first replaces a VM left over from an earlier start of the same project.
			vmRegistry.removeVM(project);
			vmRegistry.registerVM(project, vm);
			// Elapsed milliseconds of runStartupAndListener, written only to the trace log.
			long start = System.currentTimeMillis();
			vmProcess.runStartupAndListener();
			long end = System.currentTimeMillis();
			HLogger.getLogger().trace("Profiling VMProcessListener.started(OscriptVMProcess[%s])runStartupAndListener() took %s ms", vmProcess.getConfigFile(), Long.toString(end-start));
			vmRegistry.vmStarted(project);
        } catch (RemoteException e) {
        	// When the project's process is scheduled for termination, the RemoteException is
        	// dropped without logging.
        	if(!OScriptProcessTerminationSchedule.isOScriptProcessScheduledForTermination(project)) {
        		// Message chosen in order: the cause's message, then the exception's own, then
        		// fixed text; a RemoteException whose cause says "Connection refused" shows
        		// "Connection refused".
        		String errorMessage = null;
        		Throwable cause = e.getCause();
        		if(cause != null)
        			errorMessage = cause.getMessage();
        		if(errorMessage == null)
        			errorMessage = e.getMessage();
        		if(errorMessage == null)
        			errorMessage = "An error occured while initializing the OScript VM.  See the error log for details";
				OclipsePlugin.logAndShowError("Error Initializing OScript VM", errorMessage, e);
        	}
        }
	}

	@Override
	public void error(String msg) throws RemoteException {
		// Errors reported by the remote process are logged and shown to the user.
		OclipsePlugin.logAndShowError(msg);
	}
	
	/**
	 * Blocks the remote caller's thread until unbind() calls notifyAll; an interrupt also ends the
	 * wait and the call returns normally.
	 */
	@Override
	public void alive() throws RemoteException {
		synchronized (this.aliveLock) {
			try {
				aliveLock.wait();
			} catch (InterruptedException ignore) {
			}
		}		
	}

	/**
	 * Only the VMRegistry entry is removed; the RMI binding stays until unbind().
	 */
	@Override
	public void stopping() throws RemoteException {
		//Remove this VM from the VM-Registry
		VMRegistry vmRegistry = VMRegistry.getInstance();
		vmRegistry.removeVM(project);		
	}

	/**
	 * Remote listener for the VM itself; each callback looks up the launch's debug target at call
	 * time, so a target attached after the VM starts is still reached.
	 */
	private class OScriptVMListener extends UnicastRemoteObject implements IOScriptVMListener {
		private ILaunch launch;
		static final long serialVersionUID = 2L;

		private OScriptVMListener(ILaunch launch) throws RemoteException {
			super();
			this.launch = launch;
		}

		@Override
		public void dbg(String msg) {
	        // Messages are written to the target's process log and are dropped when there is no
	        // target.
	        OScriptDebugTarget t = (OScriptDebugTarget) this.launch.getDebugTarget();
	        if(t!= null){
	        	t.getProcess().log(msg);
	        }
		}

		@Override
		public boolean handleDebug(int reason){
	        // Returns the target's answer, or false when there is no target or it throws
	        // DebugException.
	        OScriptDebugTarget t = (OScriptDebugTarget) this.launch.getDebugTarget();
	        if(t!= null){
	        	try {
					return t.handleDebug(reason);
				} catch (DebugException e) {
					OclipsePlugin.log(e);
					return false;
				}
	        } else {
	        	return false;
	        }
		}

		@Override
		public int checkAsyncStatus() {
			// Reports 0 in every case.
			return 0;
		}

		@Override
		public long getVersion() throws RemoteException {
			// Reports version 2 to the remote side.
			return 2L;
		}
	}
}
