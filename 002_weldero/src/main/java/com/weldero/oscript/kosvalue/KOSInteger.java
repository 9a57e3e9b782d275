/*
 * 64-bit integer value with arithmetic, modulo, shifts and bitwise complement. Mixing with a
 * KOSReal in +, -, * or / yields a KOSReal, while mod and shifts accept only integers. Any other
 * operand type throws InvalidOperation. Long arithmetic wraps on overflow without error.
 */
package com.weldero.oscript.kosvalue;

public class KOSInteger extends KOSValue implements Addable, Subtractable, Multipliable, Dividable {
	private long value;

	public KOSInteger(long value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return Long.toString(value);
	}

	public boolean truthy()
	{
		// Zero is the only falsy integer.
		return value != 0;
	}

	public KOSValue add(KOSValue that) throws InvalidOperation {
		if( that instanceof KOSInteger )
			return new KOSInteger(this.value+((KOSInteger)that).value);
		else if( that instanceof KOSReal )
			return new KOSReal(this.value+((KOSReal)that).getValue());
		else
			throw new InvalidOperation();
	}

	public KOSValue subtract(KOSValue that) throws InvalidOperation {
		if( that instanceof KOSInteger )
			return new KOSInteger(this.value-((KOSInteger)that).value);
		else if( that instanceof KOSReal )
			return new KOSReal(this.value-((KOSReal)that).getValue());
		else
			throw new InvalidOperation();
	}

	public KOSValue multiply(KOSValue that) throws InvalidOperation {
		if( that instanceof KOSInteger )
			return new KOSInteger(this.value*((KOSInteger)that).value);
		else if( that instanceof KOSReal )
			return new KOSReal(this.value*((KOSReal)that).getValue());
		else
			throw new InvalidOperation();
	}

	public KOSValue divide(KOSValue that) throws InvalidOperation {
		// Integer division truncates toward zero, so 7/2 gives 3 and -7/2 gives -3. A zero divisor
		// raises Java's ArithmeticException rather than InvalidOperation.
		if( that instanceof KOSInteger )
			return new KOSInteger(this.value/((KOSInteger)that).value);
		else if( that instanceof KOSReal )
			return new KOSReal(this.value/((KOSReal)that).getValue());
		else
			throw new InvalidOperation();
	}

	public KOSInteger negate()
	{
		// Negating Long.MIN_VALUE wraps back to Long.MIN_VALUE.
		return new KOSInteger(-this.value);
	}

	public long getValue()
	{
		return value;
	}
	
	public KOSValue mod(KOSValue that) throws InvalidOperation {
		// The remainder takes the sign of the dividend: -7 mod 3 gives -1.
		if( that instanceof KOSInteger )
			return new KOSInteger(this.value % ((KOSInteger)that).value);
		else
			throw new InvalidOperation();
	}

	public KOSValue shiftleft(KOSValue that) throws InvalidOperation {
		// Java uses only the low six bits of a long shift count, so 1 shifted left by 65 gives 2.
		if( that instanceof KOSInteger )
			return new KOSInteger(this.value << ((KOSInteger)that).value);
		else
			throw new InvalidOperation();
	}

	public KOSValue shiftright(KOSValue that) throws InvalidOperation {
		// >> keeps the sign bit, so -8 shifted right by 1 gives -4.
		if( that instanceof KOSInteger )
			return new KOSInteger(this.value >> ((KOSInteger)that).value);
		else
			throw new InvalidOperation();
	}

	public KOSValue complement() throws InvalidOperation {
		// The complement of n is -n-1, so 5 gives -6.
		return new KOSInteger(~this.value);		
	}

	@Override
	public String getTypeName() {
		return "Integer";
	}
}
