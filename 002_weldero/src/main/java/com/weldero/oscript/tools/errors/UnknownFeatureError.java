/*
 * Type-check error for a dotted name that the type doesn't provide; the message includes that
 * name.
 */
package com.weldero.oscript.tools.errors;

import com.weldero.oscript.parser.AST.ASTBase;

public class UnknownFeatureError extends TypeCheckError {

	private ASTBase node;
	private String name;

	public UnknownFeatureError(ASTBase node, String name) {
		super(node, "Unknown feature: " + name);
		this.node = node;
		this.name = name;
	}
}
