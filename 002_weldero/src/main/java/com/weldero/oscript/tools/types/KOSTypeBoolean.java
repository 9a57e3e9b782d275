/*
 * Boolean type, using only the base class casting and lattice rules.
 */
package com.weldero.oscript.tools.types;

public class KOSTypeBoolean extends KOSType {
	@Override
	public String getName() {
		return "Boolean";
	}
}
