package com.weldero.oscript.parser.utils;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.ASTBuilder;
import com.weldero.oscript.parser.InvalidParseException;
import com.weldero.oscript.parser.OScriptLexer;
import com.weldero.oscript.parser.OScriptParser;
import com.weldero.oscript.parser.ParentSetter;
import com.weldero.oscript.parser.PassthroughPreprocessor;
import com.weldero.oscript.parser.Preprocessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ConsoleErrorListener;
import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.misc.ParseCancellationException;

/**
 * Tools for parsing a file and doing certain useful continuations afterwards.
 */
public class ParserTools
{

	public interface ParseMethod
	{
		/**
		 * Tells the parser which rule to start parsing at.
		 * @param parser The parser to run
		 * @return The parse tree produced by the chosen rule
		 */
		public ParserRuleContext doParse(OScriptParser parser);
	}

	/**
	 * Description of what to do when/if the file parses correctly.
	 */
	public static abstract class ParseFileContinuation
	{
		/**
		 * Run this when the parse succeeds.
		 * @param ast The AST for what was just parsed.
		 * @param tokens  The tokens for what was just parsed.
		 */
		public abstract void run(ASTBase ast, CommonTokenStream tokens); 
	}
	
	public static class ParseFile implements ParseMethod
	{
		@Override
		public ParserRuleContext doParse(OScriptParser parser)
		{
			return parser.file();
		}
	};
	
	public static class ParseScriptBody implements ParseMethod
	{
		@Override
		public ParserRuleContext doParse(OScriptParser parser)
		{
			return parser.scriptBody();
		}
	};
	
	public static class ParseFunction implements ParseMethod
	{
		@Override
		public ParserRuleContext doParse(OScriptParser parser)
		{
			return parser.functionDef();
		}
	};
	
	public static class ParseExpr implements ParseMethod
	{
		@Override
		public ParserRuleContext doParse(OScriptParser parser)
		{
			return parser.expr();
		}
	};

	
	/**
	 * Get a file's source code as a String.
	 * @param fname The file to read
	 * @return  The code in the file.
	 * @throws IOException If the file can't be read
	 */
	public static String getSource(File fname) throws IOException
	{
		// Decodes UTF-8, the same as parseFileThen(File).
		Reader reader = new InputStreamReader(new FileInputStream(fname), "UTF-8");
		StringBuilder sb = new StringBuilder();
		// Reads in chunks of up to 1048576 characters. The total size is not limited by this
		// buffer.
		char[] buf = new char[1048576];
		int charsRead = 0;
		try
		{
			while( (charsRead = reader.read(buf)) != -1 )
			{
				sb.append(buf, 0, charsRead);
			}
		}
		finally
		{
			reader.close();
		}
		return sb.toString();
	}
	
	/**
	 * Parses a file, returning null if it fails to parse, or executing
	 * continuation code if it parses okay.
	 * @param file The file to parse
	 * @param parseMethod  Specifies what rule to start from when parsing.
	 * @param andThen  The callback to run if the file parses okay.
	 * @return  The AST from parsing the file.
	 */
	public static ASTBase parseFileThen( File file, ParseMethod parseMethod, ParseFileContinuation andThen ) throws IOException
	{
		FileInputStream fis = new FileInputStream(file);
		return parseFileThen(new InputStreamReader(fis, "UTF-8"), parseMethod, andThen);
	}
	
	public static ASTBase parseFileThen( InputStream strm, ParseMethod parseMethod, ParseFileContinuation andThen ) throws IOException
	{
		return parseFileThen(new InputStreamReader(strm, "UTF-8"), parseMethod, andThen);
	}

	public static ASTBase parseFileThen( String text, ParseMethod parseMethod, ParseFileContinuation andThen ) throws IOException
	{
		StringReader reader = new StringReader(text);
		return parseFileThen(reader, parseMethod, andThen);
	}

	public static ASTBase parseFileThen( Reader reader, ParseMethod parseMethod, ParseFileContinuation andThen ) throws IOException
	{
		return parseFileThen(reader, parseMethod, andThen, false);
	}
	
	public static ASTBase parsePassThroughFileThen( InputStream strm, ParseMethod parseMethod, ParseFileContinuation andThen ) throws IOException
	{
		return parseFileThen(new InputStreamReader(strm, "UTF-8"), parseMethod, andThen, true);
	}

	public static ASTBase parsePassThroughFileThen( Reader reader, ParseMethod parseMethod, ParseFileContinuation andThen ) throws IOException
	{
		return parseFileThen(reader, parseMethod, andThen, true);
	}
	
	public static ASTBase parsePassThroughFileThen( String text, ParseMethod parseMethod, ParseFileContinuation andThen ) throws IOException
	{
		StringReader reader = new StringReader(text);
		return parseFileThen(reader, parseMethod, andThen, true);
	}

	/**
	 * passThrough picks PassthroughPreprocessor for the token source. Otherwise the plain
	 * Preprocessor is used.
	 */
	private static ASTBase parseFileThen( Reader reader, ParseMethod parseMethod, ParseFileContinuation andThen, boolean passThrough ) throws IOException
	{
		CharStream input = CharStreams.fromReader(reader);
		OScriptLexer lexer = new OScriptLexer(input);
		com.weldero.oscript.parser.Preprocessor preproc = (passThrough ? 
				new PassthroughPreprocessor(lexer) : new com.weldero.oscript.parser.Preprocessor(lexer));
		CommonTokenStream tokens = new CommonTokenStream(preproc);
		OScriptParser parser = new OScriptParser(tokens);
		
		// First up, just try using the simple, fast parsing mode.  If that fails, 
		// retry using the unlimited lookahead strategy.  This is wildly more
		// expensive, but is able to work on ambiguous parse trees.
		ParserRuleContext tree;
		parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
		// Without listeners, a failing first pass prints nothing, so each error is reported only
		// once, in the LL pass.
		parser.removeErrorListeners();
		// Bail throws ParseCancellationException at the first error instead of recovering, which
		// triggers the LL retry.
		parser.setErrorHandler(new BailErrorStrategy());
		try
		{
			tree = parseMethod.doParse(parser);
		}
		catch(ParseCancellationException ex)
		{
			// we fell back to LL mode parsing
			tokens.seek(0);
			parser.addErrorListener(ConsoleErrorListener.INSTANCE);
			// The second pass reports errors to the console and recovers, so it still yields a
			// tree for the AST builder.
			parser.setErrorHandler(new DefaultErrorStrategy());
			parser.getInterpreter().setPredictionMode(PredictionMode.LL_EXACT_AMBIG_DETECTION);
			tree = parseMethod.doParse(parser);
		}
		
		parser.setErrorHandler(new BailErrorStrategy());
		ASTBuilder builder = new ASTBuilder(null);
		// An AST that cannot be built returns null, and the continuation is not run.
		try
		{
			tree.accept(builder);
		}
		catch( InvalidParseException ex )
		{
			// We couldn't finish building the AST, so fail
			return null;
		}
		ParentSetter parentSetter = new ParentSetter();
		ASTBase ast = builder.getTopNode();
		// Parent links are set before the continuation runs, so andThen can rely on them. A null
		// top node skips both.
		if( ast != null )
		{
			ast.accept(parentSetter);
			if( andThen != null )
			{
				andThen.run(ast, tokens);
			}
		}
		return ast;
	}
	
	/**
	 * Shared stateless instances, safe to pass to any parseFileThen call.
	 */
	public static ParseMethod parseFile = new ParseFile();
	public static ParseMethod parseExpr = new ParseExpr();
	public static ParseMethod parseFunction = new ParseFunction();
	public static ParseMethod parseScriptBody = new ParseScriptBody();

}
