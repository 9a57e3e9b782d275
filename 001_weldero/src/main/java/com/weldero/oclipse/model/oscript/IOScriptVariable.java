/*
 * A named variable that links to its parent variable and value.
 */
package com.weldero.oclipse.model.oscript;

public interface IOScriptVariable {

    public String getName();

    public IOScriptVariable getParent();

    public IOScriptValue getValue();

}
