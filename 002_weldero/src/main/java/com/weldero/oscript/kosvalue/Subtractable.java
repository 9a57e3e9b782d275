package com.weldero.oscript.kosvalue;

// Does only subtraction mean something is subtractable?  I mean: should this
// interface be called Subtractable?
public interface Subtractable
{
	/**
	 * Implemented by Integer, Real, Date and String. Throws when the operand's type is not
	 * supported.
	 */
	public KOSValue subtract(KOSValue that) throws InvalidOperation;
}
