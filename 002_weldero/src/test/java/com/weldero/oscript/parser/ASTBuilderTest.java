/*
 * Parses small object files through Parsed.file and checks what ASTBuilder makes of date literals
 * and #define macros.
 */
package com.weldero.oscript.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.AST.Expr.IntegerLiteral;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class ASTBuilderTest {

	@Test
	void anUnparsableDateDoesNotTakeThePreviousExpression() throws Exception {
		// Month 13 is not a valid date, so the second feature must have no default at all rather
		// than picking up fA's 1.
		ObjectDefn obj = (ObjectDefn) Parsed.file("package p\npublic object O\n\tpublic Integer fA = 1\n"
				+ "\tpublic Date fD = 2020-13-01T00:00:00\nend\n").ast;
		assertNull(((FeatureDefinition) obj.getFeatures().get(1)).getDefaultValue());
	}

	@Test
	void aDefinedNameIsExpandedAndADefineOnTheLastLineEnds() {
		// The timeout turns a parse that never finishes into a failure; the final define has no
		// trailing newline.
		ObjectDefn obj = (ObjectDefn) assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Parsed.file(
				"package p\n#define N 5\npublic object O\n\tpublic Integer fA = N\nend\n#define M 1").ast);
		assertEquals(5L, ((IntegerLiteral) ((FeatureDefinition) obj.getFeatures().get(0)).getDefaultValue()).getValue());
	}

	@Test
	void aDefineBodyRunsOnPastASemicolonToTheLineEnd() throws Exception {
		ObjectDefn obj = (ObjectDefn) Parsed.file("package p\n#define BUMP a += 1; a += 2\npublic object O\n"
				+ "\tpublic function Integer F()\n\t\tInteger a = 0\n\t\tBUMP\n\t\treturn a\n\tend\nend\n").ast;
		// The declaration, the two compound assignments from BUMP and the return make four
		// statements, so the semicolon inside the macro body does not end it.
		assertEquals(4, ((Function) obj.getFeatures().get(0)).getBody().size());
	}
}
