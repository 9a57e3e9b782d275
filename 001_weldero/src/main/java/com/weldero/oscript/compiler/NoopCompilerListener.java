/*
 * Listener that drops every problem and parse report, for callers that must pass a listener but
 * want no markers created.
 */
package com.weldero.oscript.compiler;

import java.rmi.RemoteException;

public class NoopCompilerListener extends AbstractRemoteCompilerListener{

	/**
	 * The super constructor still exports the object, so creation can fail with RemoteException.
	 */
	public NoopCompilerListener() throws RemoteException {
	}

	private static final long serialVersionUID = -7257539347056845608L;

	@Override
	public void parseWarning(String message, String file, Integer lineStart, Integer columnStart, Integer lineEnd, Integer columnEnd) throws java.rmi.RemoteException {
		// Ignored
	}

	@Override
	public void parseError(String message, String file, Integer lineStart, Integer columnStart, Integer lineEnd, Integer columnEnd) throws java.rmi.RemoteException{
		// Ignored
	}

	@Override
	protected void problem(int severity, String message, String file, Integer lineNumber, Integer charStart, Integer charEnd) {
		// ignore
	}
}
