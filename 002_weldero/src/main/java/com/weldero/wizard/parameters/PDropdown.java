package com.weldero.wizard.parameters;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SString;

import java.util.Map;

/**
 * An on-screen parameter that can take one of a set number of values, shown in a dropdown list.
 *
 */
public class PDropdown extends Parameter
{

    /**
     * Kept as the caller's list and returned without copying, so changes on either side show
     * through.
     */
    private java.util.List<SString> options;

    public PDropdown(String name, String description, java.util.List<SString> options, Map<String, SExpr> properties)
    {
        super(name, description, properties);
        this.options = options;
    }
    
    /**
     * Returns the default value for this parameter. If a default expression was specified for this parameter when it was created,
     * the result of evaluating that default expression is returned. Otherwise, returns the empty string.
     * @return The default value for this parameter.
     * @throws EvalException if the default expression (or expressions within it) is malformed. Returns the empty string if the default expression
     *  evaluates to anything that's not a string.
     */
    public String getDefault(SExprEnvironment env) throws EvalException
    {
        if (defaultValue != null) {
            // Evaluated anew on each call with env, so the default can follow earlier answers.
            SExpr result = defaultValue.evaluate(env);
            if (result instanceof SString) {
                // The default is not checked against options; a string outside the list is
                // returned as is.
                return ((SString) result).getValue();
            }          
        }
        return "";
    }
    
    public java.util.List<SString> getOptions() {
        return this.options;
    }
}
