/*
 * Base RMI listener that a VM calls back during compilation. It never asks to cancel and ignores
 * progress and completion calls. Error, warning and info callbacks all go to one abstract problem
 * method with the matching IMarker severity.
 */
package com.weldero.oscript.compiler;

import com.weldero.oscript.CompilerListener;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.eclipse.core.resources.IMarker;

/**
 * Listener for compiling VM
 *
 */
public abstract class AbstractRemoteCompilerListener extends UnicastRemoteObject implements CompilerListener {

	private static final long serialVersionUID = 1L;

	/**
	 * The UnicastRemoteObject constructor exports this object, which is why it can throw
	 * RemoteException.
	 */
	public AbstractRemoteCompilerListener() throws RemoteException {
		super();
	}

	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	public void update(String message) {
	}

	@Override
	public void update() {
	}

	@Override
	public void compiled(String objectName, String ospaceName){
	}

	@Override
	public void finished() {
	}

	@Override
	public void error(String message, String file, Integer lineStart, Integer charStart, Integer charEnd) {
		problem(IMarker.SEVERITY_ERROR, message, file, lineStart, charStart, charEnd);
	}

	@Override
	public void warning(String message, String file, Integer lineStart, Integer charStart, Integer charEnd) {
		problem(IMarker.SEVERITY_WARNING, message, file, lineStart, charStart, charEnd);
	}

	@Override
	public void info(String message, String file, Integer lineNumber,Integer charStart, Integer charEnd) {
		problem(IMarker.SEVERITY_INFO, message, file, lineNumber, charStart, charEnd);
	}

	/**
	 * Subclasses decide where a report goes; the line and character values may be null.
	 */
	protected abstract void problem(int severity, String message, String file, Integer lineNumber, Integer charStart, Integer charEnd);
}
