/*
 * Type-check error for a binary operator whose operand types don't fit; the message shows the
 * operator and both type names from getName, for example "Invalid operands for operator '+': Date
 * and Boolean".
 */
package com.weldero.oscript.tools.errors;

import com.weldero.oscript.parser.AST.Expr.BinaryOp;
import com.weldero.oscript.tools.types.KOSType;

public class InvalidOperandsError extends TypeCheckError {

	private String op;
	private KOSType leftType;
	private KOSType rightType;

	public InvalidOperandsError(BinaryOp node, String op, KOSType leftType,
			KOSType rightType) {
		super(node, String.format(
				"Invalid operands for operator '%s': %s and %s", op, leftType
						.getName(), rightType.getName()));

		this.op = op;
		this.leftType = leftType;
		this.rightType = rightType;
	}
}
