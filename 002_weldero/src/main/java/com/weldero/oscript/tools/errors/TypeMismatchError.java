package com.weldero.oscript.tools.errors;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.tools.types.KOSType;

public class TypeMismatchError extends TypeCheckError {

	/**
	 * Construct an error at a given node
	 * @param node		the node at which the error occurred
	 * @param expected	the type that was expected
	 * @param seen		the type that was encountered instead
	 */
	public TypeMismatchError(ASTBase node, KOSType expected, KOSType seen) {
		// getName is called on both types, so neither may be null.
		super(node, "An expression of type '" + expected.getName() + "' was expected, but saw type '" + seen.getName() + "'");
	}
	
}
