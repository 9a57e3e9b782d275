/*
 * A named feature of an OSpace object, tied to the objects that define, own and parent it. It
 * carries a string value, its value type and a display form, plus specified, defined and system
 * flags.
 */
package com.weldero.oclipse.model.oscript;

public interface IFeature extends IOScriptElement {

    public static final String STRING_DELIMITER = "'";
    public static final String UNDEFINED = "?";

    FeatureType getFeatureType();

    IOSpaceObject getDefiningObject();

    IOSpaceObject getOwningObject();

    IOSpaceObject getParentObject();

    IOScriptVariable getVariable();

    ValueType getValueType();

    String getValue();

    String getDisplayString();

    void setValue(String value);

    boolean isSpecified();

    boolean isDefined();

    boolean isSystem();

    public static final String PATH_PREFIX = "F";
}
