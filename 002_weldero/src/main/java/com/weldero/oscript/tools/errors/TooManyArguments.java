/*
 * Type-check error for a call with more arguments than allowed; the message gives the expected and
 * actual counts.
 */
package com.weldero.oscript.tools.errors;

import com.weldero.oscript.parser.AST.Expr.Call;

public class TooManyArguments extends TypeCheckError {

	private int maxArgCount;
	private int argCount;

	public TooManyArguments(Call node, int maxArgCount, int argCount) {
		super(node, "Too many arguments in call. Expected " + maxArgCount
				+ " but saw " + argCount);
		
		this.argCount = argCount;
		this.maxArgCount = maxArgCount;
	}
}
