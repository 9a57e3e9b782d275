/*
 * Runs ParserTools.parseFileThen with a continuation that stores the AST and token stream in a new
 * instance, so tests get both along with the source text used for offset lookups.
 */
package com.weldero.oscript.parser;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.utils.ParserTools;

import java.io.IOException;

import org.antlr.v4.runtime.CommonTokenStream;

/**
 * Test helper: source parsed through ParserTools, with its AST and token stream.
 */
public class Parsed {
	public final String source;
	public ASTBase ast;
	public CommonTokenStream tokens;

	private Parsed(String source) {
		this.source = source;
	}

	public static Parsed parse(String source, ParserTools.ParseMethod method) throws IOException {
		Parsed parsed = new Parsed(source);
		ParserTools.parseFileThen(source, method, new ParserTools.ParseFileContinuation() {
			@Override
			public void run(ASTBase ast, CommonTokenStream tokens) {
				parsed.ast = ast;
				parsed.tokens = tokens;
			}
		});
		return parsed;
	}

	public static Parsed file(String source) throws IOException {
		return parse(source, ParserTools.parseFile);
	}

	/** Offset of the n-th (0-based) occurrence of text. */
	public int offset(String text, int n) {
		// Each search starts one past the previous hit; for offset("total", 2) in FindersTest, the
		// loop runs three times and stops at the third occurrence.
		int idx = -1;
		for (int i = 0; i <= n; i++)
			idx = source.indexOf(text, idx + 1);
		return idx;
	}
}
