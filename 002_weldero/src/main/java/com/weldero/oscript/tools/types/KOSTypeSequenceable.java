/*
 * Describes the Sequenceable type, which is itself indexable and casts to any target that reports
 * indexable, such as List or String.
 */
package com.weldero.oscript.tools.types;

public class KOSTypeSequenceable extends KOSType
{
    /** {@inheritDoc} */
    @Override
    public String getName()
    {
        return "Sequenceable";
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean castsTo(KOSType other)
    {
        // Tests the target's capability rather than its identity, so any indexable type passes.
        if (other.indexable()) {
            return true;
        }
        return super.castsTo(other);
    }
    
    @Override
    public boolean castsTo(KOSType other, boolean strict) {
        if (other.indexable()) {
            return true;
        }
        return super.castsTo(other,strict);
    }

    /** {@inheritDoc} */
    @Override
    public boolean indexable()
    {
        return true;
    }
}
