package com.weldero.oscript.tools;

import com.weldero.oscript.kosvalue.KOSValue;
import com.weldero.oscript.tools.types.KOSType;

import java.util.List;

/** Provides access to the list of builtin types, values and functions.
 * 
 *
 */
public interface BuiltinCache {
	
	public KOSValue getValue(String name);
	
	/**
	 * Looks up a name within the given package; the one-argument forms leave the choice of package
	 * to the implementation.
	 */
	public KOSValue getValue(String pkg, String name);
	
	public KOSType getType(String name);
	
	public KOSType getType(String pkg, String name);
	
	public List<KOSType> getTypes();
}
