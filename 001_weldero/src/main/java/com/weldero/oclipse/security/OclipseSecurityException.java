/*
 * Unchecked exception for security failures, created with or without a message.
 */
package com.weldero.oclipse.security;

public class OclipseSecurityException extends RuntimeException {

	private static final long serialVersionUID = -3749666674003439815L;

	public OclipseSecurityException(){
		super();
	}
	
	public OclipseSecurityException(String s){
		super(s);
	}
}
