package com.weldero.wizard.parameters;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SString;

import java.util.Map;

/**
 * An on-screen parameter that can take an object reference.
 */
public class PObjRef extends Parameter {

    public PObjRef(String name, String description, Map<String, SExpr> properties) {
        super(name, description, properties);
    }

    /**
     * Returns the default value for this parameter. If a default expression was specified for this
     * parameter when it was created, the result of evaluating that default expression is returned.
     * Otherwise, returns the empty string.
     *
     * @return The default value for this parameter.
     * @throws EvalException if the default expression (or expressions within it) is malformed.
     *                       Returns the empty string if the default expression evaluates to
     *                       anything that's not a string.
     */
    public String getDefault(SExprEnvironment env) throws EvalException {
        // Null when the "default" property was not given.
        if (defaultValue != null) {
            // Evaluated on each call with env; nothing is cached, so the default can change
            // between calls.
            SExpr result = defaultValue.evaluate(env);
            if (result instanceof SString) {
                // Any string is returned unvalidated; no check is made that it refers to an
                // existing object.
                return ((SString) result).getValue();
            }
        }
        return "";
    }

}
