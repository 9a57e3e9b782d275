/*
 * Implemented by value types that support multiplication; unsupported operand types throw
 * InvalidOperation.
 */
package com.weldero.oscript.kosvalue;

public interface Multipliable
{
	public KOSValue multiply(KOSValue that) throws InvalidOperation;
}
