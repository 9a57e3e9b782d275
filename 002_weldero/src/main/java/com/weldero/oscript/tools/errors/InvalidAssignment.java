/*
 * Type-check error reported at an assignment node with the fixed message "Invalid assignment".
 */
package com.weldero.oscript.tools.errors;

import com.weldero.oscript.parser.AST.Expr.Assignment;

public class InvalidAssignment extends TypeCheckError {

	public InvalidAssignment(Assignment node) {
		super(node, "Invalid assignment");
	}

}
