package com.weldero.oscript.tools.types;

import java.util.ArrayList;
import java.util.List;

/**
 * The dynamic type is a catch-all, representing the unsoundness in the type
 * system. This allows typechecking to gracefully fail, the expression of some
 * language extensions which are beyond the scope of this type system as it
 * stands, and the assignment of types where something is simply impossible to
 * prove.
 */
public class KOSTypeDynamic extends KOSType implements Dottable, Callable {

	@Override
	public String getName() {
		return "Dynamic";
	}

	/**
	 * Casts to every type, so checks against Dynamic never fail.
	 */
	@Override
	public boolean castsTo(KOSType otherType) {
		return true;
	}

	@Override
	public KOSType meet(KOSType rightType) {
		return rightType;
	}

	@Override
	public KOSType join(KOSType rightType) {
		return this;
	}

	/**
	 * Reports every capability so that operations on an unknown type typecheck.
	 */
	@Override
	public boolean isNumeric() {
		return true;
	}

	@Override
	public boolean isObject() {
		return true;
	}

	@Override
	public DotType dotType() {
		return DotType.DOT_ANY;
	}

	@Override
	public KOSType dotReturns() {
		return this;
	}

	@Override
	public boolean hasFeature(String name) {
		return true;
	}

	@Override
	public KOSType getFeatureType(String string) {
		return this;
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
	public boolean isCallable() {
		return true;
	}

	@Override
	public KOSType getReturnType() {
		return this;
	}

	@Override
	public boolean isVariadic() {
		return true;
	}

	/**
	 * A new empty list on every call, paired with isVariadic true.
	 */
	@Override
	public List<Callable.Argument> getArguments() {
		return new ArrayList<Callable.Argument>();
	}

	@Override
	public KOSType getFeatureType(String name, boolean methodCalled) {
		return getFeatureType(name);
	}

}
