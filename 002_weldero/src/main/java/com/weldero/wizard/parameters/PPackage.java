package com.weldero.wizard.parameters;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SString;

import java.util.Map;

/**
 * An on-screen parameter that can take a package ID
 *
 */
public class PPackage extends Parameter
{

    public PPackage(String name, String description, Map<String, SExpr> properties)
    {
        super(name, description, properties);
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
        // Null when the "default" property was not given.
        if (defaultValue != null) {
            // Evaluated against env on every call, so the default can follow other parameter
            // values.
            SExpr result = defaultValue.evaluate(env);
            if (result instanceof SString) {
                // Whatever string results is returned as is; it is not checked to be a package ID.
                return ((SString) result).getValue();
            }          
        }
        return "";
    }
    
}
