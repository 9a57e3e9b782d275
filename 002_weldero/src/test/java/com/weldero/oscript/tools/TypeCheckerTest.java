package com.weldero.oscript.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oscript.parser.Parsed;
import com.weldero.oscript.tools.errors.TooManyArguments;
import com.weldero.oscript.tools.errors.TypeCheckError;
import com.weldero.oscript.tools.errors.TypeMismatchError;

import java.util.List;

import org.junit.jupiter.api.Test;

class TypeCheckerTest {

	/**
	 * TypeChecker reports into the logger while it visits the tree, so the error list is complete
	 * once accept returns.
	 */
	private static List<TypeCheckError> check(String body) throws Exception {
		Parsed p = Parsed.file("package p\npublic object O\n" + body + "end\n");
		CompileLogger logger = new CompileLogger();
		p.ast.accept(new TypeChecker(logger, null));
		return logger.getErrors();
	}

	@Test
	void aWellTypedFunctionUsingBuiltinsPasses() throws Exception {
		assertTrue(check("\tfunction Integer Twice( Integer n )\n\t\tBoolean b = true\n"
				+ "\t\tEcho( n * 2, b )\n\t\treturn n * 2\n\tend\n").isEmpty());
	}

	@Test
	void aTypeErrorIsReportedAtItsNode() throws Exception {
		List<TypeCheckError> errors = check("\tfunction F()\n\t\tInteger i = 'abc'\n\tend\n");
		assertEquals(1, errors.size());
		assertInstanceOf(TypeMismatchError.class, errors.get(0));
		assertEquals("[4:2-4:19]", errors.get(0).getLocation().toString());
		assertEquals("An expression of type 'Integer' was expected, but saw type 'String'", errors.get(0).getMessage());
	}

	@Test
	void featureAndScriptNamesAreDeclaredWhileTheirValuesAndBodiesAreChecked() throws Exception {
		List<TypeCheckError> errors = check("\tpublic Integer fSize = fMissing\n\tpublic script Count\n\t\tInteger j = 'x'\n\tendscript\n");
		// Errors come in source order: first the unknown variable in the feature's value, then the
		// mismatch inside the script body.
		assertEquals(2, errors.size());
		assertEquals("Unknown variable fMissing", errors.get(0).getMessage());
		assertInstanceOf(TypeMismatchError.class, errors.get(1));
	}

	@Test
	void tooManyArgumentsNamesTheMaximum() throws Exception {
		List<TypeCheckError> errors = check("\tfunction Integer F( Integer a, Integer b = 1 )\n\t\treturn F( 1, 2, 3 )\n\tend\n");
		assertInstanceOf(TooManyArguments.class, errors.get(0));
		// Because b has a default, F takes one or two arguments, so the message gives the maximum,
		// 2, against the 3 passed.
		assertEquals("Too many arguments in call. Expected 2 but saw 3", errors.get(0).getMessage());
	}
}
