/*
 * Unchecked exception type adding nothing beyond RuntimeException except a serialization id.
 */
package com.weldero.oscript.parser;

public class InvalidParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

}
