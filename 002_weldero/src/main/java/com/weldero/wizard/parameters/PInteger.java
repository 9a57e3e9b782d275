package com.weldero.wizard.parameters;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SInteger;

import java.util.Map;

/**
 * Parameter containing an integer value.
 *
 */
public class PInteger extends Parameter
{

    public PInteger(String name, String description, Map<String, SExpr> properties)
    {
        super(name, description, properties);
    }
    
    /**
     * Returns the default value for this parameter. If a default expression was specified for this parameter when it was created,
     * the result of evaluating that default expression is returned. Otherwise, returns 0.
     * @return The default value for this parameter.
     * @throws EvalException if the default expression (or expressions within it) is malformed. Returns 0 if the default expression
     *  evaluates to anything that's not an integer.
     */
    public int getDefault(SExprEnvironment env) throws EvalException
    {
        if (defaultValue != null) {
            // Evaluated on every call against env, so the default can depend on other values; no
            // result is cached.
            SExpr result = defaultValue.evaluate(env);
            if (result instanceof SInteger) {
                // Only an SInteger counts; a numeric string such as "5" is not parsed and yields
                // 0.
                return ((SInteger) result).getValue();
            }          
        }
        return 0;
    }
}
