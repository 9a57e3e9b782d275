package com.weldero.oscript.parser;

import com.weldero.oscript.parser.utils.ParserUtils;

import java.util.Arrays;
import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenSource;
import org.antlr.v4.runtime.misc.Pair;

/**
 * CommonToken that also carries the lexer nesting depth at creation and two block flags.
 * OScriptTokenFactory sets all three. Tokens built any other way keep depth 0 and both flags
 * false.
 */
public class OScriptToken extends CommonToken {

	public int nestingDepth = 0;

	public boolean isOpeningBlock = false;
	public boolean isClosingBlock = false;

	private static final long serialVersionUID = -964101618118887838L;

	/**
	 * Raw token type numbers. They only mean anything while they match the numbering of the lexer
	 * that produced the tokens.
	 */
	private static final Integer[] BINARY_OPS = { 21, 20, 18, 19, 17, 25, 27, 26, 10, 11, 12, 13, 14, 22, 23, 24, 15,
			16 };

	private static final Integer[] ASSIGN_OPS = { 40, 33, 37, 39, 38, 31, 35, 32, 30, 36, 34 };

	private static final Integer[] UNARY_OPS = { 7, 5, 6, 8, 9 };

	private static final Integer[] CONTROL_STMTS = { 63, 64, 65, 4, 66, 68, 67, 69, 70, 71, 72, 76, 77, 78, 79, 80,
			82 };

	private static final Integer[] PRE_PROCESSOR_TOKENS = { 90, 92, 93, 94, 95 };

	public OScriptToken(int type, String text) {
		super(type, text);
	}

	public OScriptToken(Pair<TokenSource, CharStream> source, int type, int channel, int start, int stop) {
		super(source, type, channel, start, stop);
	}

	public boolean isLineEnd() {
		// Type 52 counts as a line end unless its text is exactly a semicolon.
		if (this.type == 52) {
			return !this.getText().equals(";");
		}
		return this.type == 51 || this.type == Token.EOF || this.type == 49 || this.type == 50;
	}

	/**
	 * The list is a fixed-size view over the shared static array. set() writes through and changes
	 * the result for every later caller.
	 */
	public static List<Integer> getBinaryOperatorTypes() {
		return Arrays.asList(BINARY_OPS);
	}

	public static List<Integer> getAssignOperatorTypes() {
		return Arrays.asList(ASSIGN_OPS);
	}

	public static List<Integer> getUnaryOperatorTypes() {
		return Arrays.asList(UNARY_OPS);
	}

	public static List<Integer> getControlStmtTypes() {
		return Arrays.asList(CONTROL_STMTS);
	}

	public static List<Integer> getPreProcessorTypes() {
		return Arrays.asList(PRE_PROCESSOR_TOKENS);
	}

	public boolean isBinaryOp() {
		return getBinaryOperatorTypes().contains(this.type);
	}

	public boolean isAssignOp() {
		return getAssignOperatorTypes().contains(this.type);
	}

	public boolean isUnaryOp() {
		return getUnaryOperatorTypes().contains(this.type);
	}

	public boolean isControlStmt() {
		return getControlStmtTypes().contains(this.type);
	}

	public boolean isPreProcessorStmt() {
		return getPreProcessorTypes().contains(this.type);
	}

	/**
	 * Matching ignores case. Returns the entry as spelled in builtins, with the first match
	 * winning, or null when none matches.
	 */
	public String isBuiltin(List<String> builtins) {
		for (String b : builtins) {
			if (this.text.equalsIgnoreCase(b)) {
				return b;
			}
		}
		return null;
	}

	public boolean isBooleanLiteral() {
		// Only type 97 tokens qualify, and only when their text is true or false in any letter
		// case.
		if (this.type != 97) {
			return false;
		}
		if (this.text.equalsIgnoreCase("true")) {
			return true;
		}
		if (this.text.equalsIgnoreCase("false")) {
			return true;
		}
		return false;
	}

	public boolean isKeyword() {
		for (String k : ParserUtils.KEYWORDS) {
			if (this.text.equalsIgnoreCase(k)) {
				return true;
			}
		}
		return false;
	}

}
