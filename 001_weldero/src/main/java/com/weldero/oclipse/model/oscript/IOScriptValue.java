package com.weldero.oclipse.model.oscript;

import java.util.List;

/**
 * A value in the model; compound values expose their parts as child variables.
 */
public interface IOScriptValue {
    /**
     * @return true if getChildren() does more than return an empty list
     */
    public boolean hasChildren();

    /**
     * @return the child variables of the value
     */
    public List<IOScriptVariable> getChildren();

    /**
     * 
     * @return the type of value
     */
    public ValueType getValueType();

    /**
     * @return the string representation of the value
     */
    public String getValueString();

    public IOScriptServer getOScriptServer();

}
