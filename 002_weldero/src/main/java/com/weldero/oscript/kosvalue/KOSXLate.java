/*
 * Value naming an entry by group and key, always truthy, printed as [group.key], for example
 * [Msg.Title].
 */
package com.weldero.oscript.kosvalue;

public class KOSXLate extends KOSValue
{
	private String group;
	private String key;
	
	public KOSXLate(String group, String key)
	{
		this.group = group;
		this.key = key;
	}
	
	@Override
	public String toString()
	{
		return "["+group+"."+key+"]";
	}
	
	@Override
	public boolean truthy()
	{
		return true;
	}
	@Override
	public String getTypeName(){
		return "XLate";
	}
}
