/*
 * Assoc type: an object that is iterable and indexable and allows any expression after a dot.
 * Every feature name counts as present and is typed Dynamic, so dotted access on an Assoc never
 * yields an unknown feature. Because isObject is true, it casts to Object.
 */
package com.weldero.oscript.tools.types;

import com.weldero.oscript.tools.TypeFactory;

public class KOSTypeAssoc extends KOSType implements Dottable {

	@Override
	public String getName() {
		return "Assoc";
	}

	@Override
	public boolean isObject() {
		return true;
	}

	@Override
	public boolean isIterable() {
		return true;
	}
	
	@Override
	public boolean indexable() {
		return true;
	}

	@Override
	public DotType dotType() {
		return DotType.DOT_ANY;
	}

	@Override
	public KOSType dotReturns() {
		return TypeFactory.Dynamic();
	}

	@Override
	public boolean hasFeature(String name) {
		return true;
	}

	@Override
	public KOSType getFeatureType(String name) {
		return TypeFactory.Dynamic();
	}


	@Override
	public KOSType getFeatureType(String name, boolean inCall) {
		return getFeatureType(name);
	}
}
