/*
 * Parses one object and points the token, definition, usage, local-variable and feature finders at
 * offsets into the same source.
 */
package com.weldero.oscript.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.utils.FeatureDefinitionFinder;
import com.weldero.oscript.parser.utils.LocalVariableFinder;

import java.util.List;

import org.junit.jupiter.api.Test;

class FindersTest {

	private static final String SOURCE = "package p\n"
			+ "public object O\n"
			+ "\tpublic Integer fCount = 1\n"
			+ "\tfunction Integer Add( Integer a )\n"
			+ "\t\tInteger total = a + .fCount\n"
			+ "\t\ttotal += 1\n"
			+ "\t\treturn total\n"
			+ "\tend\n"
			+ "end\n";

	@Test
	void findersLocateTokensDefinitionsUsesLocalsAndFeatures() throws Exception {
		Parsed p = Parsed.file(SOURCE);
		// The third "total" is the one in "return total"; the first, found by offset 0 below, is
		// its declaration.
		int use = p.offset("total", 2);
		Id found = (Id) new TokenFinder(p.ast).tokenAt(use);
		assertEquals(use, found.getLocation().getStartIdx());

		ASTBase decl = new DefinitionFinder().findDefinition(found);
		assertEquals(p.offset("total", 0), decl.getLocation().getStartIdx());

		UsageFinder usageFinder = new UsageFinder();
		List<ExprBase> uses = usageFinder.findUses(decl, "total");
		// The declaration, the += and the return make three uses, and the declaration node itself
		// comes back last.
		assertEquals(3, uses.size());
		assertSame(decl, uses.get(uses.size() - 1));

		List<LocalVariableFinder.LocalVar> locals = new LocalVariableFinder(p.ast).getLocalVariables(use);
		// At the return, the visible locals are the argument a, then total, in declaration order.
		assertEquals("a total", locals.get(0).name + " " + locals.get(1).name);
		assertEquals(2, locals.size());

		// fCount sits on the third line of SOURCE, so rows are counted from 1.
		assertEquals(3, new FeatureDefinitionFinder(p.ast, "fCount").getFeatureLocation().getStartRow());
	}
}
