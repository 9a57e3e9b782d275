/*
 * Callback interface that the compile and parse methods of IOScriptVM take as a handler. Because
 * it extends Remote, each method is invoked across RMI and may throw RemoteException.
 */
package com.weldero.oscript;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface CompilerListener extends Remote {

	boolean isCanceled() throws RemoteException;
	
	void update(String message) throws RemoteException;
	
	void update() throws RemoteException;
	
	void compiled(String objectName, String ospaceName) throws RemoteException;

	void finished() throws RemoteException;

	/**
	 * error, warning and info report one line with a column span, whereas the parse callbacks
	 * carry both a start line and an end line.
	 */
	void error(String message, String file, Integer line, Integer startCol, Integer endCol) throws RemoteException;

	void warning (String message, String file, Integer line, Integer startCol, Integer endCol) throws RemoteException;

	void info(String message, String file, Integer line, Integer startCol, Integer endCol) throws RemoteException;

	/**
	 * This takes the same positions as parseError, in the same order: start line and column, then
	 * end line and column.
	 */
	void parseWarning(String message, String file, Integer lineStart, Integer columnStart, Integer lineEnd, Integer columnEnd) throws RemoteException;

	void parseError(String message, String file, Integer lineStart, Integer columnStart, Integer lineEnd, Integer columnEnd) throws RemoteException;
	
}
