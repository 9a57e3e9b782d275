package com.weldero.oscript.tools.errors;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.Location;

/**
 * A type error found by the TypeChecker, reported at the location of the node it concerns.
 */
public class TypeCheckError {

	private ASTBase node;
	private String msg;

	public TypeCheckError(ASTBase node, String msg) {
		this.node = node;
		this.msg = msg;
	}

	public Location getLocation() {
		return node.getLocation();
	}

	public String getMessage() {
		return msg;
	}
}
