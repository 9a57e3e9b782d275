/*
 * Undefined value, always falsy, printed as ?.
 */
package com.weldero.oscript.kosvalue;

public class KOSUndefined extends KOSValue
{
	@Override
	public boolean truthy()
	{
		return false;
	}

	@Override
	public String toString()
	{
		return "?";
	}

	@Override
	public String getTypeName() {
		return "Undefined";
	}
}
