/*
 * Evaluation error raised when a function receives fewer arguments than its minimum.
 */
package com.weldero.wizard;

public class TooFewArgumentsException extends EvalException {

    public TooFewArgumentsException(SFunction sFunction, int minArgs) {
        super("Too few arguments to " + sFunction.render() + "; expected " + minArgs);
    }

}
