/*
 * Describes the numeric Real type. Whether it casts to Integer depends on strictness, and its meet
 * or join with Integer stays Real.
 */
package com.weldero.oscript.tools.types;

import com.weldero.oscript.tools.TypeFactory;

public class KOSTypeReal extends KOSType
{
    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "Real";
    }

    @Override
    public boolean castsTo(KOSType other) {
        // Reals cast to Real and Integer
        if (other == this || other == TypeFactory.Integer()) {
            return true;
        }
        
        return super.castsTo(other);
    }

    @Override
    public boolean castsTo(KOSType other, boolean strict) {
        // Reals cast to Integer only when not strict
        if (other == this  || (!strict && other == TypeFactory.Integer())) {
            return true;
        }

        return super.castsTo(other,strict);
    }

    /** {@inheritDoc} */
    @Override
    public KOSType meet(KOSType right) {
        // Pairs with KOSTypeInteger, so Real meets or joins with Integer to Real from either side.
        if (right == TypeFactory.Integer()) {
            return this;
        }
        return super.meet(right);
    }

    /** {@inheritDoc} */
    @Override
    public KOSType join(KOSType right) {
        if (right == TypeFactory.Integer()) {
            return this;
        }
        return super.join(right);
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isNumeric() {
        return true;
    }
}
