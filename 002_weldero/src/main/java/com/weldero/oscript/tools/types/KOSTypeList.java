/*
 * Describes the List type. It is always iterable and indexable, and in both cast forms it casts to
 * the type TypeFactory returns for "sequenceable", falling back to KOSType otherwise.
 */
package com.weldero.oscript.tools.types;

import com.weldero.oscript.tools.TypeFactory;

public class KOSTypeList extends KOSType
{
    /** {@inheritDoc} */
    @Override
    public String getName()
    {
        return "List";
    }

    /** {@inheritDoc} */
    @Override
    public boolean castsTo(KOSType other)
    {
        // This is an identity check, so it relies on getType returning one shared instance per
        // name.
        if (other == TypeFactory.getType("sequenceable")) {
            return true;
        }
        return super.castsTo(other);
    }

    @Override
    public boolean castsTo(KOSType other, boolean strict) {
        if (other == TypeFactory.getType("sequenceable")) {
            return true;
        }
        return super.castsTo(other,strict);
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isIterable() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean indexable()
    {
        return true;
    }
}
