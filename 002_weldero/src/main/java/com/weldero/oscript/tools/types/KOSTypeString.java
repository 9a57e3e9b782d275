/*
 * Describes the indexable String type, which casts to itself and to any type named XLate.
 */
package com.weldero.oscript.tools.types;

public class KOSTypeString extends KOSType
{
    /** {@inheritDoc} */
    @Override
    public String getName()
    {
        return "String";
    }
    
    @Override
    public boolean castsTo(KOSType other) {
        // The name check ignores case, so a type named "xlate" in any case qualifies.
        if (other.getName().equalsIgnoreCase("xlate") || other == this) {
            return true;
        }
        
        return super.castsTo(other);
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean indexable()
    {
        return true;
    }
}
