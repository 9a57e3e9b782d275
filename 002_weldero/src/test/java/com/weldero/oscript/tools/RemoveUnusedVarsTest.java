/*
 * Checks that RemoveUnusedVars deletes the declaration of a variable that is never read, together
 * with the line break before it.
 */
package com.weldero.oscript.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.oscript.parser.Parsed;
import com.weldero.oscript.parser.utils.SingleChangeMaker;

import org.junit.jupiter.api.Test;

class RemoveUnusedVarsTest {

	@Test
	void removesWholeDeclarationsOfVariablesNeverRead() throws Exception {
		String source = "package p\npublic object O\n\tfunction F( Integer n )\n\t\tInteger unused = 1\n"
				+ "\t\tInteger a, b\n\t\tInteger used = n\n\t\treturn used\n\tend\nend\n";
		Parsed p = Parsed.file(source);
		SingleChangeMaker changes = new SingleChangeMaker(source);
		p.ast.accept(new RemoveUnusedVars(changes, p.tokens));
		// The expected text keeps Integer a, b although neither is read; only the single-variable
		// line goes.
		assertEquals(source.replace("\n\t\tInteger unused = 1", ""), changes.getContents());
	}
}
