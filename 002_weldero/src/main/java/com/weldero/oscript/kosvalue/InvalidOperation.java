/*
 * Checked exception without a message, thrown when a value operation gets an operand type it does
 * not support.
 */
package com.weldero.oscript.kosvalue;

@SuppressWarnings("serial")
public class InvalidOperation extends Exception {
}
