/*
 * Adds the OScript debug state an implementation must hold to Eclipse's IProcess. The VM is set as
 * a raw IOScriptVM but read back as a DebugVMWrapper. It also holds the remote VM process handle
 * and a VMProcessListener, and declares project initialization and logging.
 */
package com.weldero.oclipse.debug;

import com.weldero.oclipse.vm.process.IOScriptVMProcess;
import com.weldero.oscript.IOScriptVM;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.model.IProcess;

public interface IOScriptProcess extends IProcess
{
	public void initialize(IProject project);

	public DebugVMWrapper getVM();
	
	public IOScriptVMProcess getRemoteVMProcessHandle();

	public void setRemoteVMProcessHandle(IOScriptVMProcess remoteVMProcessHandle);
	
	public VMProcessListener getProcessListener();

	public void setProcessListener(VMProcessListener processListener);

	public void setVM(IOScriptVM remoteVM);

	
	public void log(String message);

}
