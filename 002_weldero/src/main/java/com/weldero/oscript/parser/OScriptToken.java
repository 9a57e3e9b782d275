/*
 * Extends ANTLR's CommonToken with block-nesting data and helpers that classify a token by its
 * OScriptLexer type or its text. OScriptTokenFactory fills in nestingDepth and the two block flags
 * when it builds a token. Every other method reads only the type and text fields inherited from
 * CommonToken. Static arrays group token types into binary, assignment, unary, control and
 * preprocessor sets, each exposed as a list and tested with contains. Text comparisons ignore
 * letter case.
 */
package com.weldero.oscript.parser;

import com.weldero.oscript.parser.utils.ParserUtils;

import java.util.Arrays;
import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenSource;
import org.antlr.v4.runtime.misc.Pair;

public class OScriptToken extends CommonToken {

	/**
	 * OScriptTokenFactory copies this from the lexer's nesting field when the token is created; it
	 * stays 0 for tokens built with the two-argument constructor.
	 */
	public int nestingDepth = 0;

	/**
	 * Set by OScriptTokenFactory from the token type alone; an ELSE or ELSEIF token gets both this
	 * flag and isClosingBlock set to true.
	 */
	public boolean isOpeningBlock = false;
	public boolean isClosingBlock = false;

	private static final long serialVersionUID = -964101618118887838L;

	/**
	 * OScriptLexer token types. They only mean anything for tokens from that lexer.
	 */
	private static final Integer[] BINARY_OPS = { OScriptLexer.OR, OScriptLexer.AND, OScriptLexer.BITXOR,
			OScriptLexer.BITOR, OScriptLexer.BITAND, OScriptLexer.GE, OScriptLexer.NE, OScriptLexer.EQ,
			OScriptLexer.MUL, OScriptLexer.DIV, OScriptLexer.MOD, OScriptLexer.PLUS, OScriptLexer.MINUS,
			OScriptLexer.LT, OScriptLexer.GT, OScriptLexer.LE, OScriptLexer.SHL, OScriptLexer.SHR };

	private static final Integer[] ASSIGN_OPS = { OScriptLexer.SHR_ASSIGN, OScriptLexer.MUL_ASSIGN,
			OScriptLexer.OR_ASSIGN, OScriptLexer.SHL_ASSIGN, OScriptLexer.XOR_ASSIGN, OScriptLexer.PLUS_ASSIGN,
			OScriptLexer.MOD_ASSIGN, OScriptLexer.MINUS_ASSIGN, OScriptLexer.ASSIGN, OScriptLexer.AND_ASSIGN,
			OScriptLexer.DIV_ASSIGN };

	private static final Integer[] UNARY_OPS = { OScriptLexer.DOT, OScriptLexer.DOLLAR, OScriptLexer.DOLLAR2,
			OScriptLexer.NOT, OScriptLexer.TILDE };

	private static final Integer[] CONTROL_STMTS = { OScriptLexer.IF, OScriptLexer.ELSEIF, OScriptLexer.ELSE,
			OScriptLexer.END, OScriptLexer.WHILE, OScriptLexer.FOR, OScriptLexer.REPEAT, OScriptLexer.SWITCH,
			OScriptLexer.CASE, OScriptLexer.UNTIL, OScriptLexer.DEFAULT, OScriptLexer.RETURN, OScriptLexer.BREAK,
			OScriptLexer.BREAKIF, OScriptLexer.CONTINUE, OScriptLexer.CONTINUEIF, OScriptLexer.GOTO };

	private static final Integer[] PRE_PROCESSOR_TOKENS = { OScriptLexer.DEFINE, OScriptLexer.IFDEF,
			OScriptLexer.IFNDEF, OScriptLexer.PP_ELSE, OScriptLexer.PP_ENDIF };

	public OScriptToken(int type, String text) {
		super(type, text);
	}

	public OScriptToken(Pair<TokenSource, CharStream> source, int type, int channel, int start, int stop) {
		super(source, type, channel, start, stop);
	}

	/**
	 * Besides a non-semicolon EOL, EOF and the types NL_CONT, LINE_CONT and LINE_CONT_COMMENT
	 * count as line ends; every other type returns false.
	 */
	public boolean isLineEnd() {
		// EOL counts as a line end unless its text is exactly a semicolon.
		if (this.type == OScriptLexer.EOL) {
			return !this.getText().equals(";");
		}
		return this.type == OScriptLexer.NL_CONT || this.type == Token.EOF || this.type == OScriptLexer.LINE_CONT
				|| this.type == OScriptLexer.LINE_CONT_COMMENT;
	}

	/**
	 * Arrays.asList returns a fixed-size list backed by the static array, so each call wraps the
	 * same shared array rather than building a new collection.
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

	/**
	 * contains boxes this.type and compares it with equals, so membership is decided by numeric
	 * value, not by Integer identity.
	 */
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
	 * Returns the first case-insensitive match in the list's own spelling, e.g. text LENGTH
	 * against the list [length] returns length; returns null for an empty list or when nothing
	 * matches.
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
		// Only ID tokens qualify, and only when their text is true or false in any letter case.
		if (this.type != OScriptLexer.ID) {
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

	/**
	 * Checks only the text against ParserUtils.KEYWORDS, whatever the token type, unlike
	 * isBooleanLiteral, which first requires an ID token.
	 */
	public boolean isKeyword() {
		for (String k : ParserUtils.KEYWORDS) {
			if (this.text.equalsIgnoreCase(k)) {
				return true;
			}
		}
		return false;
	}

}
