/*
 * Type-check error for a foreach loop over a non-iterable expression; the message names the
 * offending type.
 */
package com.weldero.oscript.tools.errors;

import com.weldero.oscript.parser.AST.stmt.ForEach;
import com.weldero.oscript.tools.types.KOSType;

public class IterableExpected extends TypeCheckError {

	public IterableExpected(ForEach node, KOSType kosType) {
		super(node, "Expression to loop over must be iterable, but was of type "
				+ kosType.getName() + " instead");
	}
}
