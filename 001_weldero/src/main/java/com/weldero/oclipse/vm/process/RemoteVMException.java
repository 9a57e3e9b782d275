/*
 * Checked, message-only exception thrown by startup script steps and failed service stops.
 */
package com.weldero.oclipse.vm.process;

public class RemoteVMException extends Exception {
	private static final long serialVersionUID = 1L;

	public RemoteVMException(String what) {
		super(what);
	}
}
