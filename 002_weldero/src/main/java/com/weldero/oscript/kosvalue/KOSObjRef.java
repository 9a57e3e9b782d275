package com.weldero.oscript.kosvalue;

public class KOSObjRef extends KOSValue {
	private String name;

	public KOSObjRef(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		// "None" in any letter case prints as #0.
		if( name.equalsIgnoreCase("None") )
			return "#0";
		else if( name.endsWith("'#") )
		{
			// A name already in the form #'Foo'# is reduced to its inner name, so it prints as
			// #'Foo'.
			return "#'" + name.substring(0,name.length()-2).replaceFirst("#'", "").replace("'", "\\'") + "'";
		}
		else
			return "#'" + name + "'";
	}
	
	@Override
	public boolean truthy()
	{
		// For now we'll say that if it's a reference then it is truthy.
		return true;
	}
	
	@Override
	public String getTypeName(){
		return "ObjRef";
	}
}
