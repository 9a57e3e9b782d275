/*
 * Checked exception for evaluation failures, built from a message or cause.
 */
package com.weldero.wizard;

public class EvalException extends Exception {
	public EvalException( String string ) {
		super( string );
	}

	public EvalException( Exception e ) {
		super( e );
	}
}
