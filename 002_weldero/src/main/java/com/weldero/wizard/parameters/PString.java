package com.weldero.wizard.parameters;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SString;

import java.util.Map;

/**
 * Parameter containing a string value.
 *
 */
public class PString extends Parameter
{

    public PString(String name, String description, Map<String, SExpr> properties)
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
        if (defaultValue != null) {
            // Evaluated afresh on each call with env, so a default can be built from earlier
            // values.
            SExpr result = defaultValue.evaluate(env);
            if (result instanceof SString) {
                // An empty string result and a non-string result both give "", so callers cannot
                // tell them apart.
                return ((SString) result).getValue();
            }          
        }
        return "";
    }
}
