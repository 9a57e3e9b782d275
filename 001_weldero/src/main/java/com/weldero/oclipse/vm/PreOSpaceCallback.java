package com.weldero.oclipse.vm;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A pre-opening callback for the backend.
 * 
 */
public interface PreOSpaceCallback extends Remote {
  /**
   * Called before an OSpace is opened.
   * 
   * @param ospacePath
   *          the OSpace that is about to be opened.
   * @param dynamic
   *          If true the user is prompted if it is mounted. It's not relevant
   *          in the case of a non-dynamic load.
   * @return true if the open is acceptable
   */
  public boolean preOpenOSpace(String ospacePath, boolean dynamic)
      throws RemoteException;

  /**
   * Indicates if this OSpace should be opened read-only.
   * 
   * @return true if this OSpace is desired as read-only
   */
  public boolean isReadOnly() throws RemoteException;

  /**
   * Returns the name of the local OSpace that will be available as a
   * pathExpression in the VM.
   * 
   * @return the name of the local OSpace that will be available as a
   *         pathExpression in the VM
   */
  public String getName() throws RemoteException;
}
