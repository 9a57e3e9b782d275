/*
 * Date value, always truthy, that supports adding a number of seconds and subtracting either
 * seconds or another date.
 */
package com.weldero.oscript.kosvalue;

import java.text.SimpleDateFormat;
import java.util.Date;

public class KOSDate extends KOSValue implements Addable, Subtractable
{
	/**
	 * Prints a literal D, then year/month/day:hour:minute:second in the JVM's default time zone.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat("'D'/yyyy/MM/dd:HH:mm:ss");

	private Date value;

	public KOSDate(Date value)
	{
		this.value = value;
	}

	public boolean truthy()
	{
		return true;
	}

	public String toString()
	{
		return formatter.format(value);
	}
	
	public KOSValue subtract(KOSValue that) throws InvalidOperation {
		if( that instanceof KOSInteger ){
			KOSInteger thatInt = ((KOSInteger)that);
			// The integer counts seconds: subtracting 90 moves the date back 90,000 ms.
			return new KOSDate(new Date(value.getTime() - (thatInt.getValue()*1000)));
		}else if( that instanceof KOSDate ){
			KOSDate thatDate = ((KOSDate)that);
			// Date minus date gives whole seconds, truncated toward zero by long division, so a
			// 2,500 ms gap gives 2.
			return new KOSInteger((value.getTime() - thatDate.value.getTime())/1000);
		}else{
			throw new InvalidOperation();
		}
	}

	@Override
	public KOSValue add(KOSValue that) throws InvalidOperation {
		if( that instanceof KOSInteger ){
			KOSInteger thatInt = ((KOSInteger)that);
			return new KOSDate(new Date(value.getTime() + (thatInt.getValue()*1000)));
		}else{
			throw new InvalidOperation();
		}
	}

	@Override
	public String getTypeName() {
		return "Date";
	}
}
