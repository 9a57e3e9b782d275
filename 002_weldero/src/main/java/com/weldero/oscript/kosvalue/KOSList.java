/*
 * Ordered list value, truthy when non-empty, printed as {a,b,c} from each element's own text; +
 * joins two lists into a new one.
 */
package com.weldero.oscript.kosvalue;

import java.util.ArrayList;
import java.util.List;

public class KOSList extends KOSValue implements Addable
{
	private List<KOSValue> values = new ArrayList<KOSValue>();

	public void append(KOSValue element)
	{
		values.add(element);
	}

	@Override
	public String toString ()
	{
		StringBuilder sb = new StringBuilder();
		sb.append('{');

		boolean first = true;
		for (KOSValue element : values)
		{
			// The comma goes before every element but the first, so an empty list prints {}.
			if(!first)
				sb.append(',');
			first = false;

			sb.append(element.toString());
		}

		sb.append('}');
		return sb.toString();
	}

	@Override
	public boolean truthy()
	{
		return ! values.isEmpty();
	}

	@Override
	public KOSValue add(KOSValue that) throws InvalidOperation
	{
		// Neither operand changes; the new list holds the same element objects, not copies.
		if( that instanceof KOSList )
		{
			final KOSList thatList = (KOSList)that;
			final KOSList newList = new KOSList();
			newList.values.addAll(values);
			newList.values.addAll(thatList.values);
			return newList;
		}
		else
			throw new InvalidOperation();
	}

	/**
	 * Returns the live backing list, so callers can change this value through it.
	 */
	public List<KOSValue> getValues()
	{
		return values;
	}

	@Override
	public String getTypeName() {
		return "List";
	}
}
