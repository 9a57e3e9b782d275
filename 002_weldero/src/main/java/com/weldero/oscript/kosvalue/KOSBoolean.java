package com.weldero.oscript.kosvalue;

/**
 * Prints as true or false, the way the literal is written.
 */
public class KOSBoolean extends KOSValue
{
	private boolean value;

	public KOSBoolean(boolean value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return Boolean.toString(value);
	}

	@Override
	public boolean truthy()
	{
		return value;
	}

	@Override
	public String getTypeName() {
		return "Boolean";
	}
}
