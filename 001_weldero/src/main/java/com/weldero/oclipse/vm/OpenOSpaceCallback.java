package com.weldero.oclipse.vm;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A callback that is invoked before an OSpace is opened.
 */
public interface OpenOSpaceCallback extends Remote {

  /**
   * Invoked by the VM when an OSpace is about to be opened.
   * <p>
   * This callback must block until the operation to open the OSpace has
   * completed (or failed).
   * 
   * @param ospacePath
   *          the OSpace that is about to be opened
   * 
   * @return <tt>true</tt> if the operation was a success or <tt>false</tt> if
   *         it failed
   * @throws RemoteException
   */
  public boolean onOpenOSpace(String ospacePath) throws RemoteException;
}
