package com.weldero.wizard.parameters;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SBoolean;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;

import java.util.Map;

/**
 * Parameter containing a true/false value.
 *
 */
public class PBoolean extends Parameter
{

    public PBoolean(String name, String description, Map<String, SExpr> properties)
    {
        super(name, description, properties);
    }
    
    /**
     * Returns the default value for this parameter. If a default expression was specified for this parameter when it was created,
     * the result of evaluating that default expression is returned. Otherwise, returns false.
     * @return The default value for this parameter.
     * @throws EvalException if the default expression (or expressions within it) is malformed. Returns false if the default expression
     *  evaluates to anything that's not a boolean.
     */
    public boolean getDefault(SExprEnvironment env) throws EvalException
    {
        if (defaultValue != null) {
            // Evaluated afresh on each call against env, so the default can depend on values
            // already entered; the result is not cached.
            SExpr result = defaultValue.evaluate(env);
            if (result instanceof SBoolean) {
                // Only an SBoolean is accepted; a string such as "true" or an integer falls
                // through to false.
                return ((SBoolean) result).getValue();
            }          
        }
        return false;
    }
}
