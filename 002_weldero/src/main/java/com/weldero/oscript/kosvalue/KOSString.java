/*
 * Text value, truthy when non-empty, where + concatenates two strings and - removes the first
 * occurrence of the other.
 */
package com.weldero.oscript.kosvalue;

import java.util.regex.Pattern;

public class KOSString extends KOSValue implements Addable, Subtractable
{
	private String value;

	public KOSString(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		// Wraps the value in single quotes and escapes inner ones, so it's prints as 'it\'s'.
		return '\''+value.replace("'", "\\'")+'\'';
	}

	@Override
	public boolean truthy()
	{
		return !value.isEmpty();
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public KOSValue add(KOSValue that) throws InvalidOperation
	{
		if( that instanceof KOSString )
			return new KOSString(this.value + ((KOSString)that).value);
		else
			throw new InvalidOperation();
	}

	@Override
	public KOSValue subtract(KOSValue that) throws InvalidOperation
	{
		if( that instanceof KOSString )
		{
			String otherString = ((KOSString)that).value;
			// Pattern.quote makes the operand literal, so 'banana' - 'an' gives 'bana' and
			// characters such as . match only themselves. Subtracting an empty string leaves the
			// value unchanged.
			return new KOSString(this.value.replaceFirst(Pattern.quote(otherString), ""));
		}
		else
			throw new InvalidOperation();
	}

	@Override
	public String getTypeName() {
		return "String";
	}
}
