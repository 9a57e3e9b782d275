package com.weldero.oscript.tools.types;

import com.weldero.oscript.tools.TypeFactory;

/**
 * This is the base type for all Object Reference types.  Any feature
 * may be used on it, and every feature has a dynamic type.
 *
 */
public class KOSTypeObjRef extends KOSType implements Dottable
{
    
    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "ObjRef";
    }

    /**
     * Casts to KOSTypeObjRefInstance and any subclass of it, in both strict and non-strict mode.
     */
    @Override
    public boolean castsTo(KOSType other) {
        // Object references automatically cast to more specific object references.
        if (other instanceof KOSTypeObjRefInstance) {
            return true;
        }
        return super.castsTo(other);
    }
    
    @Override
    public boolean castsTo(KOSType other, boolean strict) {
        // Object references automatically cast to more specific object references.
        if (other instanceof KOSTypeObjRefInstance) {
            return true;
        }
        return super.castsTo(other, strict);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isObject() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public DotType dotType() {
        // DOT_STRING with every feature accepted and typed Dynamic, so no name is rejected before
        // runtime.
        return DotType.DOT_STRING;
    }

    /** {@inheritDoc} */
    @Override
    public KOSType dotReturns() {
        return TypeFactory.Dynamic();
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasFeature(String feature) {
        // Any feature is allowed until runtime.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public KOSType getFeatureType(String feature) {
        // No specific type is known for any feature.
        return TypeFactory.Dynamic();
    }
    /** {@inheritDoc} */
    @Override
    public KOSType getFeatureType(String feature, boolean isCall) {
        // No specific type is known for any feature.
        return getFeatureType(feature);
    }
}
