/*
 * Parses source text with the ANTLR-generated lexer and parser, reading one expr rule, then hands
 * the parse tree to SExprBuilder. Unreadable input and syntax errors give null instead of an
 * exception.
 */
package com.weldero.wizard;

import com.weldero.oscript.parser.SExprLexer;
import com.weldero.oscript.parser.SExprParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ConsoleErrorListener;
import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.misc.ParseCancellationException;

public class SParser {
	public SExpr parse(String source) {
		InputStream strm = new ByteArrayInputStream(
				source.getBytes( StandardCharsets.UTF_8 ) );
		CharStream input;
		try {
			input = CharStreams.fromStream( strm );
		} catch (IOException ex) {
			return null;
		}
		SExprLexer lexer = new SExprLexer( input );
		CommonTokenStream tokens = new CommonTokenStream( lexer );
		SExprParser parser = new SExprParser( tokens );
		// The first pass uses fast SLL prediction, stops at the first error and writes nothing to
		// the console.
		parser.getInterpreter().setPredictionMode(
				PredictionMode.SLL );
		parser.removeErrorListeners();
		parser.setErrorHandler( new BailErrorStrategy());
		ParserRuleContext tree;
		try {
			tree = parser.expr();
		} catch ( ParseCancellationException ex ) {
			// On failure the token stream is rewound and parsed again with full LL prediction and
			// the default recovering strategy. Syntax errors are then printed to the console and
			// counted.
			tokens.seek( 0 ); // reset the stream to beginning
			parser.addErrorListener( ConsoleErrorListener.INSTANCE );
			parser.setErrorHandler( new DefaultErrorStrategy() );
			parser.getInterpreter().setPredictionMode(
					PredictionMode.LL_EXACT_AMBIG_DETECTION );
			tree = parser.expr();
		}
		// If there were syntax errors, don't bother.
		// Make sure we don't use the DefaultErrorStrategy.
		parser.setErrorHandler( new BailErrorStrategy() );
		// Any error counted in the second pass makes the result null, so callers must check for
		// null.
		if ( parser.getNumberOfSyntaxErrors() > 0) {
			return null;
		}
		// Build the SList data structure from the parse tree.
		return tree.accept( new SExprBuilder() );
	}
}
