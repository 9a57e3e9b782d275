/*
 * Checked exception that carries only a message string.
 */
package com.weldero.oscript.parser;

public class ParseException extends Exception {
    private static final long serialVersionUID = -5545636526785522600L;

	public ParseException(String string) {
		super(string);
	}
}
