/*
 * Implemented by value types that support division; unsupported operand types throw
 * InvalidOperation.
 */
package com.weldero.oscript.kosvalue;

public interface Dividable
{
	public KOSValue divide(KOSValue that) throws InvalidOperation;
}
