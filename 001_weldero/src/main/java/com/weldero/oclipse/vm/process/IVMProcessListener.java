package com.weldero.oclipse.vm.process;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A call back that allows a VM process to communicate with a Rebooter. Based
 * on the messages received the rebooter can make various decisions.
 * 
 */
public interface IVMProcessListener extends Remote {
  /**
   * Called after startup is finished.
   * 
   * @param backend
   * @throws RemoteException
   */
  void started(IOScriptVMProcess backend) throws RemoteException;

  /**
   * This method is used to let the rebooter know that the VMProcess had an
   * error.
   * 
   * @param errorMessage
   * @throws RemoteException
   */
  void error(String errorMessage) throws RemoteException;

  /**
   * Lets the rebooter know that the VM is functioning normally.
   * 
   * @throws RemoteException
   */
  void alive() throws RemoteException;

  /**
   * Lets the Process manager know that the VM is in the final stages of
   * stopping. If all goes well the actual process should terminate any time
   * after this is called. If you receive this message assume a disconnect is
   * imminent and handle accordingly.
   * 
   * @throws RemoteException
   */
  void stopping() throws RemoteException;
}
