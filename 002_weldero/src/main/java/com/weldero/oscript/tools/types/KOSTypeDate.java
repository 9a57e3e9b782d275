/*
 * Date type, using only the base class casting and lattice rules.
 */
package com.weldero.oscript.tools.types;

public class KOSTypeDate extends KOSType {
	@Override
	public String getName() {
		return "Date";
	}
}
