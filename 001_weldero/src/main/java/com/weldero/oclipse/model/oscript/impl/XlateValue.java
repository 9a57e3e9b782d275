package com.weldero.oclipse.model.oscript.impl;

/**
 * The XlateValue class is used to manage OScript xlate values.
 */
public final class XlateValue extends OScriptValue {
    /**
     * Create a new XlateValue.
     * @param server target server to apply against
     * @param kosValuePtr valueptr from back-end to map to this object
     */
    public XlateValue(OScriptServer server, long kosValuePtr) {
        super(server, kosValuePtr);
    }
    
    @Override
    public String toString() {
        // Wraps the base text in single quotes, so abc prints as 'abc'.
        return "'" + super.toString() + "'";
    }

}
