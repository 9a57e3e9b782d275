/*
 * Describes the Undefined type. Its non-strict cast succeeds toward every target, while the strict
 * form is inherited from KOSType.
 */
package com.weldero.oscript.tools.types;

public class KOSTypeUndefined extends KOSType {

    /** {@inheritDoc} */
    @Override
    public String getName() {
        
        return "Undefined";
    }

    @Override
    public boolean castsTo(KOSType other) {
        // Undefined casts to any type.
        return true;
    }
    
    
    
}
