package com.weldero.oclipse.vm.process;

import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.IOScriptVMListener;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The VM manager launches one or more OScriptVMProcesses to service VM
 * requests. This interface describes the operations that are needed to create
 * new VM instances.
 * 
 */
public interface IOScriptVMProcess extends Remote {

  /**
   * Constructs a new VM.
   * 
   * @param listener
   *          a generic remote listener (typically the debug target wrapper)
   * @param debugEnabled
   *          If true, construct the VM such that it can be debugged, false
   *          otherwise
   * @return the new IOScriptVM.
   * @throws RemoteException
   */
  public IOScriptVM newVM(IOScriptVMListener listener, boolean debugEnabled)
      throws RemoteException;

  /**
   * Runs the startup and the listener for the VMProcess.
   * 
   * @throws RemoteException
   */
  void runStartupAndListener() throws RemoteException;

  /**
   * Returns the VM config file from which this VMProcess was booted.
   * 
   * @return the VM config file
   * @throws RemoteException
   */
  String getConfigFile() throws RemoteException;

  /**
   * Exits the process if it's running.
   * 
   * @throws RemoteException
   */
  public void exit() throws RemoteException;
}
