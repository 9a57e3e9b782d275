/*
 * Double-precision value whose +, -, * and / accept integer or real operands and always return a
 * KOSReal; other operand types throw InvalidOperation.
 */
package com.weldero.oscript.kosvalue;

public class KOSReal extends KOSValue implements Addable, Subtractable, Multipliable, Dividable {
	private double value;

	public KOSReal(double value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		// Java's double text follows the G, so 1.5 prints G1.5 and 1e10 prints G1.0E10.
		return "G"+Double.toString(value);
	}

	public boolean truthy()
	{
		// Both 0.0 and -0.0 are falsy, while NaN compares unequal to zero and is truthy.
		return value != 0;
	}

	public double getValue() {
		return this.value;
	}

	public KOSValue add(KOSValue that) throws InvalidOperation {
		if( that instanceof KOSInteger )
			return new KOSReal(this.value+((KOSInteger)that).getValue());
		else if( that instanceof KOSReal )
			return new KOSReal(this.value+((KOSReal)that).getValue());
		else
			throw new InvalidOperation();
	}

	public KOSValue subtract(KOSValue that) throws InvalidOperation {
		if( that instanceof KOSInteger )
			return new KOSReal(this.value-((KOSInteger)that).getValue());
		else if( that instanceof KOSReal )
			return new KOSReal(this.value-((KOSReal)that).getValue());
		else
			throw new InvalidOperation();
	}

	public KOSValue multiply(KOSValue that) throws InvalidOperation {
		if( that instanceof KOSInteger )
			return new KOSReal(this.value*((KOSInteger)that).getValue());
		else if( that instanceof KOSReal )
			return new KOSReal(this.value*((KOSReal)that).getValue());
		else
			throw new InvalidOperation();
	}

	public KOSValue divide(KOSValue that) throws InvalidOperation {
		// Floating division never throws: 1 divided by integer 0 gives Infinity, and 0 divided by
		// 0 gives NaN.
		if( that instanceof KOSInteger )
			return new KOSReal(this.value/((KOSInteger)that).getValue());
		else if( that instanceof KOSReal )
			return new KOSReal(this.value/((KOSReal)that).getValue());
		else
			throw new InvalidOperation();
	}

	public KOSReal negate()
	{
		return new KOSReal(-this.value);
	}

	@Override
	public String getTypeName() {
		return "Real";
	}
}
