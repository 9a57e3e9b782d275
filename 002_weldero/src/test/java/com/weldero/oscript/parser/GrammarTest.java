/*
 * Each test drives a real parse: ParserTools.parseFileThen with a parse method and an optional
 * continuation that receives the AST and token stream, the lexer directly through lex, or SParser
 * for S-expressions. The helpers kinds, newlines and at reduce results to class names, token types
 * or a single token, so assertions compare plain lists. Token types and channels are compared as
 * raw integers, so renumbering the grammar's tokens breaks these tests even when behaviour is
 * unchanged.
 */
package com.weldero.oscript.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.AST.Script;
import com.weldero.oscript.parser.AST.Expr.IntegerLiteral;
import com.weldero.oscript.parser.AST.Expr.StringLiteral;
import com.weldero.oscript.parser.AST.stmt.ForEach;
import com.weldero.oscript.parser.AST.stmt.If;
import com.weldero.oscript.parser.AST.stmt.StmtBase;
import com.weldero.oscript.parser.AST.stmt.StructuredFor;
import com.weldero.oscript.parser.AST.stmt.Switch;
import com.weldero.oscript.parser.utils.ParserTools;
import com.weldero.oscript.parser.utils.Reformatter;
import com.weldero.oscript.parser.utils.SExpressionConverter;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SParser;
import com.weldero.wizard.SString;
import com.weldero.wizard.WizardTemplateLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OScript and SExpr grammars as their callers use them: the AST that ASTBuilder builds, the
 * text that Reformatter writes, the raw token numbers and channels, and the S-expression reader.
 */
class GrammarTest {

	@Test
	void anObjectFileWrittenByHandParsesFromDiskAndReformats(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("Greeter.os");
		// The file is written with CRLF line ends while the Reformatter is given "\n", so the
		// expected text below has every line end as "\n".
		Files.writeString(file, String.join("\r\n", "// Greeter: says hello", "package Demo::Greetings", "",
				"public object Greeter inherits Demo::Root", "", "\tpublic String fName = 'World'",
				"\tpublic List fNames = { 'a', \"b\" }", "\toverride Assoc fMap = Assoc{ 'k': [G.N] }", "", "\t/**",
				"\t * Builds the greeting.", "\t */",
				"\tpublic function String Greet( String who, Integer times = 1 )",
				"\t\tString s = \"Hello, \" + who\t// the greeting", "\t\ts += Str.Format( '!%1', times )",
				"\t\treturn s", "\tend", "", "\toverride script Setup", "\t\tfName += '!'", "\tendscript", "", "end"));
		// A one-element array lets the anonymous continuation hand the reformatted text out, since
		// a captured local must be effectively final.
		String[] text = new String[1];
		ObjectDefn obj = (ObjectDefn) ParserTools.parseFileThen(file.toFile(), ParserTools.parseFile,
				new ParserTools.ParseFileContinuation() {
					@Override
					public void run(ASTBase ast, CommonTokenStream tokens) {
						Reformatter reformatter = new Reformatter(tokens, "\n", 100);
						ast.accept(reformatter);
						text[0] = reformatter.getText();
					}
				});
		assertEquals("Demo::Greetings::Greeter", obj.getFullyQualifiedName());
		assertEquals("Demo::Root", obj.getParentObject());
		assertEquals("public", obj.getModifier());
		assertEquals("World", ((StringLiteral) ((FeatureDefinition) obj.getFeatures().get(0)).getDefaultValue()).getValue());
		// Features come in source order: the three fields, then Greet at index 3 and the Setup
		// script at index 4.
		Function greet = (Function) obj.getFeatures().get(3);
		assertEquals("String Greet public", greet.getType().getName() + " " + greet.getName().getName() + " " + greet.getModifier());
		assertEquals(1, ((IntegerLiteral) greet.getArguments().get(1).getDefaultValue()).getValue());
		assertEquals("override", obj.getFeatures().get(4).getModifier());
		// The expected string pins the Reformatter's layout: tabs between modifier, type and name,
		// blank lines after statements, and the trailing comment kept on its line; any spacing
		// change must update it.
		assertEquals("// Greeter: says hello\npackage Demo::Greetings\n\npublic object Greeter inherits Demo::Root\n\n"
				+ "\tpublic\t\tString\tfName = 'World'\n\n\tpublic\t\tList\tfNames = { 'a', \"b\" }\n\n"
				+ "\toverride\tAssoc\tfMap = Assoc{ 'k': [G.N] }\n\n"
				+ "\t/**\n\t * Builds the greeting.\n\t */\n\n\tpublic function String Greet( String who, Integer times = 1 )\n\n"
				+ "\t\tString\t\ts\t\t = \"Hello, \" + who\t// the greeting\n\n\n\t\ts += Str.Format( '!%1', times )\n\n"
				+ "\t\treturn s\n\n\tend\n\n\n\toverride script Setup\n\n\t\tfName += '!'\n\n\tendscript\n\nend\n\n", text[0]);
	}

	@Test
	void aScriptBodyKeepsEveryStatementForm() throws Exception {
		// The body mixes a semicolon-separated declaration line, a backslash continuation,
		// conditions broken after == and :, and a call split after a comma, so each of these must
		// join into one statement for the kinds below to match.
		Script script = (Script) ParserTools.parseFileThen(String.join("\n", "Integer i, j = 2; List l = {}",
				"for( i = 0; i < 3; i += 1 )", "\tl = { @l, i }", "end", "for x in l", "\tcontinueif x == 1",
				"\tbreakif x > 5", "\tif x ==", "\t\t2", "\t\tcontinue", "\telseif x <> 3", "\t\tbreak", "\telse",
				"\t\tx = x ? 1 :", "\t\t\t2", "\tend", "end", "FOR k = 10 DownTo 1 by 2", "\tswitch k",
				"\t\tcase 1, 2", "\t\t\tgoto Done", "\t\tend", "\t\tdefault", "\t\tend", "\tend", "end",
				"while j > 0 \\", "\t\t&& i", "\tj -= 1", "end", "repeat", "\tj -= 1", "until j <= 0", "Done:",
				"f( j,", "\ti )", "return", "", "function Void F( Integer a, b, ... )", "end"), ParserTools.parseScriptBody, null);
		Function main = script.getFunctions().get(0);
		assertEquals("_Main F", main.getName().getName() + " " + script.getFunctions().get(1).getName().getName());
		// F declares a, b and ..., yet only two arguments are counted, so the ... does not become
		// an argument.
		assertEquals(2, script.getFunctions().get(1).getArguments().size());
		// The first line gives two VarDecl entries, one per semicolon-separated declaration rather
		// than one per name.
		assertEquals(List.of("VarDecl", "VarDecl", "CForLoop", "ForEach", "StructuredFor", "While", "Repeat", "Label", "Expr",
				"Return"), kinds(main.getBody()));
		ForEach forEach = (ForEach) main.getBody().get(3);
		// continueif and breakif come back as Continue and Break nodes rather than as If.
		assertEquals(List.of("Continue", "Break", "If"), kinds(forEach.getBody()));
		If ifStmt = (If) forEach.getBody().get(2);
		// Three clauses against two conditions: the if and the elseif each carry a condition, the
		// else clause has none.
		assertEquals(3, ifStmt.getClauses().size());
		assertEquals(2, ifStmt.getConditions().size());
		StructuredFor loop = (StructuredFor) main.getBody().get(4);
		// FOR and DownTo parse as written in mixed case, and DownTo makes the loop decreasing.
		assertFalse(loop.isIncreasing());
		Switch sw = (Switch) loop.getBody().get(0);
		assertEquals(2, sw.getCaseBlocks().get(0).getCases().size());
		assertEquals(List.of("Goto"), kinds(sw.getCaseBlocks().get(0).getBody()));
		// The default block comes back as a case block with an empty case list.
		assertEquals(0, sw.getCaseBlocks().get(1).getCases().size());
	}

	@Test
	void expressionsBindAsTheToolsExpect() throws Exception {
		// Even indexes hold the source, odd ones the expected S-expression. Names print with a
		// leading quote and strings in double quotes; 0c17, 0x1F and 0b101 fold to 15, 31 and 5,
		// so c, x and b select bases 8, 16 and 2.
		String[] cases = { "$a.b(1)", "(Call (binOp:. (UnaryOp:$ \"a\") \"b\") 1)", "-a.b * c", "(binOp:* (UnaryOp:- (binOp:. 'a \"b\")) 'c)",
				"a + b * c - d", "(binOp:- (binOp:+ 'a (binOp:* 'b 'c)) 'd)", "a || b and c", "(binOp:|| 'a (binOp:and 'b 'c))",
				"c ? a : b ? d : e", "(Cond 'c 'a (Cond 'b 'd 'e))", "s[1:] + s[2]", "(binOp:+ (Slice 's start:1) (Index 's 2))",
				"x in { 1, @y }", "(binOp:in 'x (List 1 (Expand 'y)))", "{ [G.N] }", "(List (XLate G N))",
				"OSP::Obj", "OSP::Obj", "0c17 + 0x1F + 0b101 + 1.5e3", "(binOp:+ (binOp:+ (binOp:+ 15 31) 5) 1500.0)",
				"#'odd name'# != \"it\"\"s\"", "(binOp:!= 'odd name \"it\\\"s\")", "2011-02-03T12:00:00", "(Date 2011-02-03T12:00:00)" };
		// A new converter is made for each case, and the source is passed as the assertion message
		// so a failure names the expression.
		for (int i = 0; i < cases.length; i += 2) {
			SExpressionConverter converter = new SExpressionConverter();
			ParserTools.parseFileThen(cases[i], ParserTools.parseExpr, null).accept(converter);
			assertEquals(cases[i + 1], converter.getSExpr(), cases[i]);
		}
	}

	@Test
	void tokensCarryTheNumbersAndChannelsTheCallersUse() {
		// The sample packs a newline inside parentheses, a block comment, a backslash
		// continuation, a string with a doubled quote, a line comment and a preprocessor word into
		// one lex.
		List<OScriptToken> tokens = lex("function F( a,\n\tb ) /* c */ \\\n\tx.y -= 'it''s' // d\nelseif end TRUE #ifdef");
		assertTrue(at(tokens, "function").isOpeningBlock && at(tokens, "end").isClosingBlock && at(tokens, "end").isControlStmt());
		assertTrue(at(tokens, "elseif").isOpeningBlock && at(tokens, "elseif").isClosingBlock);
		assertTrue(at(tokens, ".").isUnaryOp() && at(tokens, "-=").isAssignOp() && at(tokens, "TRUE").isBooleanLiteral());
		assertTrue(at(tokens, "#ifdef").isPreProcessorStmt() && at(tokens, "\n").isLineEnd());
		// Depth is read from the bracket tokens themselves: the opening parenthesis already
		// reports 1 and the closing one is back at 0.
		assertEquals(List.of(1, 0), List.of(at(tokens, "(").nestingDepth, at(tokens, ")").nestingDepth));
		// a newline inside brackets continues the statement, the one after the comment ends it
		assertEquals(List.of(51, 52), newlines(tokens));
		// after an operator, a comma or the ':' of a '?' the statement goes on; after a label it ends
		assertEquals(List.of(51, 51, 51, 51, 52, 52), newlines(lex("a +\nb ?\nc :\nd,\ne\nL:\n")));
		// Types and channels are checked in pairs for the string, block comment, line comment,
		// backslash-newline and tab tokens, in that order.
		assertEquals(List.of(46, 0, 2, 2, 1, 2, 49, 1, 53, 1), List.of(at(tokens, "'it''s'").getType(),
				at(tokens, "'it''s'").getChannel(), at(tokens, "/* c */").getType(), at(tokens, "/* c */").getChannel(),
				at(tokens, "// d").getType(), at(tokens, "// d").getChannel(), at(tokens, "\\\n").getType(),
				at(tokens, "\\\n").getChannel(), at(tokens, "\t").getType(), at(tokens, "\t").getChannel()));
		// the formatter counts indentation one whitespace token per character
		assertEquals(List.of(53, 53, 97), lex("\t x").stream().map(Token::getType).collect(Collectors.toList()));
		// numbers that only the plug-in's editor and formatter use
		assertEquals(List.of(54, 55, 60, 61, 62, 83, 84, 85, 86, 87, 88, 89, 45, 48, 90, 92, 93, 94, 95, 97, 14, 3, 7, 50),
				lex("package object script function endscript Assoc{ ( ) { } [ ] 1 2.5 #define #ifdef #ifndef #else #endif x - , . \\ // c\n")
						.stream().filter(t -> t.getType() != 53).map(Token::getType).collect(Collectors.toList()));
	}

	@Test
	void aSyntaxErrorGivesNoAst() throws Exception {
		// The stray ")" in "x = )" makes parseFileThen return null instead of a partial tree.
		assertNull(ParserTools.parseFileThen("package P\npublic object O\n\tpublic function F()\n\t\tx = )\n\tend\nend\n",
				ParserTools.parseFile, null));
	}

	@Test
	void anSExpressionParsesAndEvaluates() throws Exception {
		// The quoted list holds six atoms, so the if takes its then branch and + joins the two
		// strings into a"b; the text after ";" is a comment up to the line end.
		SExpr expr = new SParser().parse("(if (= (len '(add-feature @id -1 2.5 empty? !=)) 6) ; six atoms\n (+ \"a\\\"\" \"b\") 0)");
		// Each abstract callback gets an inert stub, so an environment can be built without files
		// or dialogs.
		SExprEnvironment env = new SExprEnvironment(new WizardTemplateLoader()) {
			@Override public void createFileWithContents(String fileName, String string) { }
			@Override public String getSource(String oSpaceName) { return null; }
			@Override public String getSourceFile(String oSpaceName) { return null; }
			@Override public boolean getObjectExists(String name) { return false; }
			@Override public String getPathForOSpace(String oSpaceName) { return null; }
			@Override public String getModuleForOSpace(String oSpaceName) { return null; }
			@Override public boolean getFileExists(String pathname) { return false; }
			@Override public boolean showOKCancel(String title, String message) { return false; }
			@Override public int showDialog(String title, String message, String[] buttons) { return 0; }
			@Override public void showAlert(String title, String message) { }
		};
		// SString.equals compares values, so a new SString can be matched against the result.
		assertEquals(new SString("a\"b"), expr.evaluate(env));
	}

	/**
	 * Maps each statement to its simple class name, so bodies compare against plain string lists.
	 */
	private static List<String> kinds(List<StmtBase> body) {
		return body.stream().map(s -> s.getClass().getSimpleName()).collect(Collectors.toList());
	}

	private static List<OScriptToken> lex(String source) {
		OScriptLexer lexer = new OScriptLexer(CharStreams.fromString(source));
		// The factory is set before getAllTokens is called, so the tokens can be cast to
		// OScriptToken.
		lexer.setTokenFactory(new OScriptTokenFactory());
		List<OScriptToken> tokens = new ArrayList<>();
		for (Token t : lexer.getAllTokens())
			tokens.add((OScriptToken) t);
		return tokens;
	}

	private static List<Integer> newlines(List<OScriptToken> tokens) {
		// Keeps only the tokens whose text is exactly a newline and returns their types in order;
		// a backslash-newline has other text and is not counted.
		return tokens.stream().filter(t -> t.getText().equals("\n")).map(Token::getType).collect(Collectors.toList());
	}

	private static OScriptToken at(List<OScriptToken> tokens, String text) {
		// Takes the first match by exact text; get() throws when no token matches, failing the
		// test.
		return tokens.stream().filter(t -> t.getText().equals(text)).findFirst().get();
	}
}
