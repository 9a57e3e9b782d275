package com.weldero.oscript.tools.types;

import com.weldero.oscript.tools.TypeFactory;

/**
 * This is the base type for all objects.  This exists only
 * so that we can have type wildcards that will let anything
 * be assignable to "object".
 *
 */
public class KOSTypeObject extends KOSType implements Dottable
{
    
    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "Object";
    }

    /** {@inheritDoc} */
    @Override
    public boolean isObject() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public DotType dotType() {
        // DOT_ANY lets any feature through, each typed Dynamic.
        return DotType.DOT_ANY;
    }

    /** {@inheritDoc} */
    @Override
    public KOSType dotReturns() {
        return TypeFactory.Dynamic();
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasFeature(String feature) {
        // Every feature is assumed to be allowed on a generic object.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public KOSType getFeatureType(String feature) {
        // No specific type is known for any feature.
        return TypeFactory.Dynamic();
    }

    
    /**
     * This replaces the inherited rules entirely. The answer depends only on whether the target
     * reports isObject, so Integer gives false and a NO_DOT generic object gives false.
     */
    @Override
    public boolean castsTo(KOSType otherType) {
        // Anything that is legitimately backed by some object is assignable to Object.
        // (If you wanted to know if Object itself would be assignable, you'd
        // have to trap that before calling this castsTo method.)
        return otherType.isObject();
    }
    
    /** {@inheritDoc} */
    @Override
    public KOSType getFeatureType(String feature, boolean inCall)
    {
        // Whether the feature is called makes no difference here.
        return getFeatureType(feature);
    }
}
