/*
 * Type-check error for a name that no scope defines; the message names the variable.
 */
package com.weldero.oscript.tools.errors;

import com.weldero.oscript.parser.AST.ASTBase;

public class UnknownVariable extends TypeCheckError {

	private String name;

	public UnknownVariable(String name, ASTBase node, boolean assigning) {
		super(node, "Unknown variable "+name);
		this.name = name;
	}

}
