/*
 * Associative value backed by a HashMap, always truthy even when empty, printed as A<1,? followed
 * by ,key=value per entry.
 */
package com.weldero.oscript.kosvalue;

import java.util.HashMap;
import java.util.Map;

public class KOSAssoc extends KOSValue
{
	/**
	 * KOSValue does not override equals or hashCode, so unless a key's class does, keys match by
	 * identity: two separate KOSString objects with equal text are two entries.
	 */
	private Map<KOSValue, KOSValue> value = new HashMap<KOSValue, KOSValue>();
	
	public void put(KOSValue key, KOSValue value)
	{
		this.value.put(key, value);
	}
	
	@Override
	public String toString ()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("A<1,?");
		for(KOSValue key: value.keySet())
		{
			sb.append(',');
			sb.append(key.toString());
			sb.append('=');
			sb.append(value.get(key).toString());
		}
		sb.append('>');
		return sb.toString();
	}

	@Override
	public boolean truthy()
	{
		return true;
	}

	@Override
	public String getTypeName() {
		return "Assoc";
	}
}
