/*
 * Type-check error for a variable declaration naming an unrecognised type.
 */
package com.weldero.oscript.tools.errors;

import com.weldero.oscript.parser.AST.stmt.VarDecl;

public class UnknownType extends TypeCheckError {

	public UnknownType(VarDecl node, String type) {
		super(node, "Unknown type " + type);
	}

}
