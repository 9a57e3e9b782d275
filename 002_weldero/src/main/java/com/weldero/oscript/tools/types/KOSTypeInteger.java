/*
 * Describes the Integer type for the checker: it reports itself as numeric, and its casts, meet
 * and join widen toward Real. Non-strict casts accept any numeric target. Strict casts accept only
 * itself and the Real and Long instances from TypeFactory, and defer everything else to KOSType.
 */
package com.weldero.oscript.tools.types;

import com.weldero.oscript.tools.TypeFactory;

/**
* Representation of the integer type.
*/
public class KOSTypeInteger extends KOSType {
    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "Integer";
    }
    /** {@inheritDoc} */
    @Override
    public boolean castsTo(KOSType other) {
        // Any type that reports numeric passes here by capability, not by identity, so Real, Long
        // and Integer all qualify.
        if (other.isNumeric()) {
            return true;
        }
        return super.castsTo(other);
    }
    /** {@inheritDoc} */
    @Override
    public boolean castsTo(KOSType other, boolean Strict) {
        // Integers cast to Integer, Real and Long, strict or not.
        if (other == this || other == TypeFactory.Real() || other == TypeFactory.Long())
        {
            return true;
        }
        return super.castsTo(other,Strict);
    }
    /** {@inheritDoc} */
    @Override
    public KOSType meet(KOSType right) {
        if (right == this) {
            return this;
        }
        // Mixing Integer with Real widens to Real, in meet and in join alike.
        if (right == TypeFactory.Real()) {
            return right;
        }
        return super.meet(right);
    }
    /** {@inheritDoc} */
    @Override
    public KOSType join(KOSType right) {
        if (right == this) {
            return this;
        }
        if (right == TypeFactory.Real()) {
            return right;
        }
        return super.join(right);
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isNumeric() {
        return true;
    }
}
