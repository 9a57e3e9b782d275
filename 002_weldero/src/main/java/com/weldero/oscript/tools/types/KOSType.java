package com.weldero.oscript.tools.types;

import com.weldero.oscript.tools.TypeFactory;

/**
 * Abstract base-class for OScript types.
 */
public abstract class KOSType {
	
	/**
	 * Can this be cast to another type? is otherType one of my supertypes?
	 * 
	 * @param otherType
	 */
	public boolean castsTo(KOSType otherType) {
		// Object accepts any type that reports isObject, not just the Object instance itself.
		if (otherType == TypeFactory.Object() && isObject()) return true;
		// Boolean, Dynamic and Undefined accept every type; otherwise only identity counts.
		// Integer casts to Boolean, but not to Real.
		return (this == otherType) ||
			   (otherType == TypeFactory.Boolean()) ||
               (otherType == TypeFactory.Dynamic()) ||
               (otherType == TypeFactory.Undefined());
	}
	
	/**
	 * Can I cast this type to otherType? The strict flag excludes particularly
	 * weak types, like dynamic and undefined, which would permit casting to any
	 * other type; here only identity counts.
	 */
	public boolean castsTo(KOSType otherType, boolean strict) {
		// Both flag values compare by identity only.
		return this == otherType;
	}

	/**
	 * Get the name of this type
	 * @return type's name
	 */
	public abstract String getName();
	
	/**
	 * Type meet operation.
	 * 
	 * @param rightType
	 * @return
	 */
	public KOSType meet(KOSType rightType) {
		// A Dynamic right operand yields this. A SumType is handed its own meet with the operands
		// swapped. Any other mismatch gives Dynamic.
		if (this == rightType) return this;
		
		if (rightType instanceof KOSTypeDynamic)
			return this;

		if (rightType instanceof SumType)
			return rightType.meet(this); // Because algebra
		
		return TypeFactory.Dynamic();
	}
	
	/**
	 * Type join operation.
	 * 
	 * @param rightType
	 * @return
	 */
	public KOSType join(KOSType rightType) {
		// Unlike meet, a Dynamic right operand also gives Dynamic here.
		if (this == rightType) return this;
		
		if (rightType instanceof SumType)
			return rightType.join(this); // Because algebra
		
		return TypeFactory.Dynamic();
	}

	public boolean isNumeric() {
		return false;
	}
	
	public boolean isObject() {
		return false;
	}
	
	public boolean isIterable() {
		return false;
	}

	public boolean indexable() {
		return false;
	}
	
	public boolean isCallable() {
		return false;
	}
}
