/*
 * Unchecked exception for model information that cannot be supplied, so callers need not declare
 * or catch it.
 */
package com.weldero.oclipse.model.oscript;

public class ModelInformationUnavailableExeption extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ModelInformationUnavailableExeption() {
		super();
	}

	public ModelInformationUnavailableExeption(String message, Throwable cause) {
		super(message, cause);
	}

}
