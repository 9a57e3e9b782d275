/*
 * Evaluation error for an argument of the wrong type. Its message names the function, the 1-based
 * argument position, the expected type and the actual type.
 */
package com.weldero.wizard.functions;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SFunction;

public class InvalidArgException extends EvalException {

    private static final long serialVersionUID = 5388342409698063588L;

    public InvalidArgException(SFunction func, int argNum, 
            String expectedType, String actualType) {
        super("In calling " + func.render() + ", argument " + argNum + 
                " should have been " + expectedType + " but was " + 
                actualType);
    }

    /**
     * Variant that takes the offending value and reports its simple class name as the actual type.
     */
    public InvalidArgException(SFunction func, int argNum, 
            String expectedType, SExpr actualValue) {
        super("In calling " + func.render() + ", argument " + argNum + 
                " should have been " + expectedType + " but was " + 
                actualValue.getClass().getSimpleName());
    }

}
