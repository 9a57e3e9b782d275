package com.weldero.oscript.tools.types;

import com.weldero.oscript.tools.TypeFactory;

/**
 * Represents an actual *instance* of any object at runtime.
 * Will know its parent so that features of the parent
 * can piggyback onto this one.
 *
 */
public class KOSTypeObjRefInstance extends KOSTypeGenericObject 
{
    private KOSTypeObjRefInstance parent = null;
    
    public KOSTypeObjRefInstance(String name) {
        super(name);
        
        // DOT_ENUM means only registered names, here or on a parent, are accepted as features.
        setDotMode(DotType.DOT_ENUM);

        
        // all objects can get these:
        addAttribute("osname","String");
        // Every instance registers these four attributes, whatever its parent.
        addAttribute("osparent","ObjRef");
        addAttribute("oscreatedate","Date");
        addAttribute("osmoddate","Date");
    }
    
    /**
     * Non-strict casting also allows the plain Object type. Strict casting allows only ObjectRef
     * before deferring to the base rules.
     */
    @Override
    public boolean castsTo(KOSType other) {
        // Object references automatically cast to the generic object references.
        if (other == TypeFactory.ObjectRef() || other == TypeFactory.Object()) {
            return true;
        }
        return super.castsTo(other);
    }

    @Override
    public boolean castsTo(KOSType other, boolean strict) {
        if (other == TypeFactory.ObjectRef()) {
            return true;
        }
        return super.castsTo(other,strict);
    }

    
    public KOSTypeObjRefInstance getParent() {
        return parent;
    }
    
    public void setParent(KOSTypeObjRefInstance parent) {
        this.parent = parent;
    }
    
    /**
     * Returns true if the suffix exists in the object instance's
     * type.  (This will ask the parent object about it too.)
     */
    @Override
    public boolean hasFeature(String feature) {
        boolean result = super.hasFeature(feature);
        // Falls back to the parent chain, which is followed recursively and must end in null.
        if (!result && parent != null) {
            result = parent.hasFeature(feature);
        }
        return result;
    }
    
    @Override
    public KOSType getFeatureType(String feature) {
        KOSType result = super.getFeatureType(feature);
        // The result may still be null when no object in the parent chain knows the feature.
        if (result == null && parent != null) {
            result = parent.getFeatureType(feature);
        }
        return result;
    }

    @Override
    public KOSType getFeatureType(String feature, boolean inCall) {
        KOSType result = super.getFeatureType(feature,inCall);
        if (result == null && parent != null) {
            result = parent.getFeatureType(feature,inCall);
        }
        return result;
    }
}
