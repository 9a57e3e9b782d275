/*
 * Evaluation error raised when a function receives more arguments than its maximum.
 */
package com.weldero.wizard;

public class TooManyArgumentsException extends EvalException {

    public TooManyArgumentsException(SFunction sFunction, int maxArgs) {
        super("Too many arguments to " + sFunction.render() + "; expected " + maxArgs);
    }

}
