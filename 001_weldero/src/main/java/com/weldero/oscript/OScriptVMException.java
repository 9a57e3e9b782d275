package com.weldero.oscript;

import java.rmi.RemoteException;

/**
 * <p>Top level exception thrown by the <code>OScriptVM</code>. </p>
 *
 */
public class OScriptVMException extends RemoteException {

    /**
     * Serial value
     */
    private static final long serialVersionUID = 1L;

    /**
     * <p>Constructs an OScriptVMException without an exception message.</p>
     */
    public OScriptVMException() {
        // As a RemoteException this is checked, and catch blocks for RemoteException or
        // IOException also catch it.
        super();
    }

    /**
     * <p>Constructs an OScriptVMException with a detailed message.</p>
     * 
     * @param msg Exception message
     */
    public OScriptVMException(String msg) {
    	super(msg);
    }
	
}
