/*
 * Describes the XLate type, which casts to itself and to any type whose name is "string", ignoring
 * case.
 */
package com.weldero.oscript.tools.types;

public class KOSTypeXlate extends KOSType {

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "XLate";
    }

    @Override
    public boolean castsTo(KOSType other) {
        // XLate values cast to String.
        if (other.getName().equalsIgnoreCase("string") || other == this) {
            return true;
        }
        
        return super.castsTo(other);
    }
    
    @Override
    public boolean castsTo(KOSType other, boolean Strict) {
        // Strictness is ignored, so the strict and non-strict casts always give the same answer.
        return castsTo(other);
    }
    
    
}
