/*
 * Type-check error for a call with fewer arguments than required; the message quotes the call's
 * source text and both counts.
 */
package com.weldero.oscript.tools.errors;

import com.weldero.oscript.parser.AST.Expr.Call;

public class TooFewArguments extends TypeCheckError {

	private int minArgCount;
	private int argCount;

	public TooFewArguments(Call node, int minArgCount, int argCount) {
		super(node, "Too few arguments in call " + node.getContext().getText() + ". Expected "
				+ minArgCount + " but saw only " + argCount);
		
		this.argCount = argCount;
		this.minArgCount = minArgCount;
	}
}
