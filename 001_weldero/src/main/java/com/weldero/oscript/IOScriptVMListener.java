/*
 * Remote callback interface for async status, debug text, debug-code handling with a boolean
 * result, and a version number.
 */
package com.weldero.oscript;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IOScriptVMListener extends Remote {
	
	public int checkAsyncStatus() throws RemoteException;

	public void dbg(String msg) throws RemoteException;
	
	public boolean handleDebug( int code ) throws RemoteException;
	
	public long getVersion() throws RemoteException;
	
}
