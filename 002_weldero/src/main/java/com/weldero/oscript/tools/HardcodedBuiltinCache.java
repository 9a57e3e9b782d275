/*
 * Serves a fixed set of builtin values from a map of packages in which only "core" exists. Package
 * and value names are lower-cased before lookup, and the one-argument methods search "core".
 * getType turns a found value's type name into a type through TypeFactory. Unknown packages or
 * names give null, and getTypes returns a new empty list on each call.
 */
package com.weldero.oscript.tools;

import com.weldero.oscript.kosvalue.KOSBoolean;
import com.weldero.oscript.kosvalue.KOSInteger;
import com.weldero.oscript.kosvalue.KOSUndefined;
import com.weldero.oscript.kosvalue.KOSValue;
import com.weldero.oscript.tools.types.KOSType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A temporary simple hardcoded list of builtins.
 * 
 *
 */
public class HardcodedBuiltinCache implements BuiltinCache {

	/**
	 * Outer keys are lower-case package names; inner keys are lower-case value names.
	 */
	private Map<String, Map<String, KOSValue>> builtins;
	
	public HardcodedBuiltinCache() {
		builtins = new HashMap<String, Map<String,KOSValue>>();
		Map<String, KOSValue> corePkg = new HashMap<String, KOSValue>();
		corePkg.put("true", new KOSBoolean(true));
		corePkg.put("false", new KOSBoolean(false));
		corePkg.put("undefined", new KOSUndefined());
		corePkg.put("integertype", new KOSInteger(2L));
		corePkg.put("stringtype", new KOSInteger(-1L));
		builtins.put("core", corePkg);
	}

	@Override
	public KOSValue getValue(String name) {
		Map<String, KOSValue> corePkg = builtins.get("core");
		if (corePkg != null)
			return corePkg.get(name.toLowerCase());
		return null;
	}

	@Override
	public KOSValue getValue(String pkg, String name) {
		Map<String, KOSValue> builtinPkg = builtins.get(pkg.toLowerCase());
		if (builtinPkg != null)
			return builtinPkg.get(name.toLowerCase());
		return null;
	}

	@Override
	public KOSType getType(String name) {
		Map<String, KOSValue> corePkg = builtins.get("core");
		// Both the package and the named value must exist; otherwise null is returned instead of a
		// type.
		if (corePkg != null && corePkg.get(name.toLowerCase()) != null)
			return TypeFactory.getType(corePkg.get(name.toLowerCase()).getTypeName());
		return null;
	}

	@Override
	public KOSType getType(String pkg, String name) {
		Map<String, KOSValue> builtinPkg = builtins.get(pkg.toLowerCase());
		if (builtinPkg != null && builtinPkg.get(name.toLowerCase()) != null)
			return TypeFactory.getType(builtinPkg.get(name.toLowerCase()).getTypeName());
		return null;
	}

	@Override
	public List<KOSType> getTypes() {
		return new ArrayList<KOSType>();
	}

}
