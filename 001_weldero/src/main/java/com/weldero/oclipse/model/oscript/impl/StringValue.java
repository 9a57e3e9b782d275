package com.weldero.oclipse.model.oscript.impl;

/**
 * The StringValue class is used to manage OScript string values.
 */
public final class StringValue extends OScriptValue {
    /**
     * Create a new IStringValue.
     * @param servers target servers to apply against
     * @param kosValuePtr valueptr from back-end to map to this object
     */
    public StringValue(OScriptServer servers, long kosValuePtr) {
        // Only wraps the back-end value pointer. All behaviour comes from OScriptValue.
        super(servers, kosValuePtr);
    }
}
