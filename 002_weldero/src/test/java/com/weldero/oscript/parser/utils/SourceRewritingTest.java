/*
 * Runs the source-rewriting visitors over small object sources. CommentAdder and TweakCase record
 * their edits in a SingleChangeMaker built on the same text, and getContents then gives the
 * rewritten source. XLateConcatFinder, XLateCandidateFinder and SExpressionConverter change
 * nothing: they print, collect or build what they find.
 */
package com.weldero.oscript.parser.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.oscript.parser.AST.Expr.StringLiteral;
import com.weldero.oscript.parser.Parsed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SourceRewritingTest {

	/**
	 * The source holds one function with a line comment above it, lower-case type and call names,
	 * a local variable, and an xlate [Grp.Msg] joined to a variable, so each visitor below has
	 * something to act on.
	 */
	private static final String SOURCE = "package p\npublic object O\n\n\t// Adds one.\n\tfunction integer Inc( integer n )\n"
			+ "\t\tinteger myvar = length( n )\n\t\tString s = [Grp.Msg] + myvar\n\t\treturn myvar\n\tend\nend\n";

	@Test
	void commentAdderTurnsLineCommentsIntoADocComment() throws Exception {
		Parsed p = Parsed.file(SOURCE);
		SingleChangeMaker changes = new SingleChangeMaker(SOURCE);
		p.ast.accept(new CommentAdder(p.tokens, changes));
		// The doc comment names the function, keeps the text after // with its leading space, and
		// lists the parameter and return types taken from the signature.
		assertEquals(SOURCE.replace("\t// Adds one.\n", "\t/**\n\t * Inc\n\t *  Adds one.\n\t * @param\tinteger\tn\t\n"
				+ "\t * @returns\tinteger\n\t */\n"), changes.getContents());

		// Beside a block comment the line comments stay as they are.
		String commented = SOURCE.replace("\t// Adds one.", "\t/* Block. */\n\t// Adds one.");
		// The tokens and the change maker must come from the same text, so both are built again
		// for the changed source.
		p = Parsed.file(commented);
		changes = new SingleChangeMaker(commented);
		p.ast.accept(new CommentAdder(p.tokens, changes));
		assertEquals(commented, changes.getContents());
	}

	@Test
	void tweakCaseRespellsNamesAndTypes() throws Exception {
		Parsed p = Parsed.file(SOURCE);
		SingleChangeMaker changes = new SingleChangeMaker(SOURCE);
		// Each listed spelling replaces a name that matches it apart from case, whether it is a
		// type, a call or a variable; names that are not listed, such as n and s, stay as they
		// are.
		p.ast.accept(new TweakCase(changes, Arrays.asList("Integer", "Length", "myVar")));
		assertEquals(SOURCE.replace("( integer n", "( Integer n").replace("integer myvar", "Integer myVar")
				.replace("length(", "Length(").replace("+ myvar", "+ myVar").replace("return myvar", "return myVar"),
				changes.getContents());
	}

	@Test
	void xlateConcatFinderPrintsTheStatementConcatenatingAnXlate() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// XLateConcatFinder writes to System.out, so its output is captured here, and the stream
		// is put back in the finally block even if the visit throws.
		System.setOut(new PrintStream(out, true));
		try {
			Parsed.file(SOURCE).ast.accept(new XLateConcatFinder("O.os"));
		} finally {
			System.setOut(stdout);
		}
		// The expected output is the file name, then the whole statement with its whitespace
		// removed; \r is stripped so the check holds with either line separator.
		assertEquals("O.os: \nStrings=[Grp.Msg]+myvar\n\n", out.toString().replace("\r", ""));
	}

	@Test
	void xlateCandidateFinderHandsOnTheAcceptedLiteralsThatNoRejectMatches() throws Exception {
		// A literal is kept only if it matches an accept pattern and no reject pattern: 'lower'
		// fails the capital-letter rule, and 'File.os' is rejected for ending in .os.
		XLateCandidateFinder finder = new XLateCandidateFinder(Arrays.asList(Pattern.compile("[A-Z].*")),
				Arrays.asList(Pattern.compile(".*\\.os")));
		Parsed.file("package p\npublic object O\n\tfunction F()\n\t\tEcho( 'Hello', 'lower', 'File.os', 'World' )\n\tend\nend\n")
				.ast.accept(finder);
		assertEquals(Arrays.asList("Hello", "World"), finder.getHits().stream().map(StringLiteral::getValue).collect(Collectors.toList()));
	}

	@Test
	void sExpressionConverterWritesTheTree() throws Exception {
		SExpressionConverter converter = new SExpressionConverter();
		Parsed.file(SOURCE).ast.accept(converter);
		assertEquals("(ObjDefn name:O package:p\n\t(Function name:Inc params:((Arg type:integer name:n)) body:(\n"
				+ "\t(VarDecl type:integer (myvar (Call 'length 'n)))\n\t(VarDecl type:String (s (binOp:+ (XLate Grp Msg) 'myvar)))\n"
				+ "\t(Return 'myvar))))", converter.getSExpr());
	}
}
