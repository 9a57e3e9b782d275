/*
 * Implemented by value types that support addition; unsupported operand types throw
 * InvalidOperation.
 */
package com.weldero.oscript.kosvalue;

public interface Addable
{
	public KOSValue add(KOSValue that) throws InvalidOperation;
}
