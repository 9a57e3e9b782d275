/*
 * Parses OScript text into a token stream and an AST and exposes both. Every create overload ends
 * in create(Reader, ...), which builds an instance and runs parse. In parse, the lexer output
 * passes through a Preprocessor into a fully filled token stream, and the parser rule chosen by
 * ParseMethod builds the parse tree. ASTBuilder then turns that tree into AST nodes, and
 * ParentSetter adds parent links. InvalidParseException is logged rather than thrown, so callers
 * should check isValid before using the results.
 */
package com.weldero.oclipse.ui.editor.ast;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.IHLogger;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.ASTBuilder;
import com.weldero.oscript.parser.ASTVisitor;
import com.weldero.oscript.parser.ILogger;
import com.weldero.oscript.parser.InvalidParseException;
import com.weldero.oscript.parser.Location;
import com.weldero.oscript.parser.OScriptLexer;
import com.weldero.oscript.parser.OScriptParser;
import com.weldero.oscript.parser.ParentSetter;
import com.weldero.oscript.parser.Preprocessor;
import com.weldero.oscript.parser.TokenFinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.eclipse.jface.text.IDocument;

/**
 * Generates OScript AST tree and OScript token stream by parsing OScript code.
 *
 */
public class OScriptAST {

	/**
	 * Supported parse methods.
	 *
	 */
	public static enum ParseMethod {
		FILE,
		SCRIPT_BODY,
		FUNCTION,
		EXPRESSION
	};
	
	private static final IHLogger LOG = HLogger.getLogger();
	
	/**
	 * Top node from ASTBuilder; it stays null when parsing fails before the builder runs or the
	 * builder yields no node.
	 */
	private ASTBase _ast;

	/**
	 * Assigned before parsing starts, so it can be set even when _ast is null.
	 */
	private CommonTokenStream tokenStream;

	/**
	 * Private constructor.
	 */
	private OScriptAST() {
		
	}

	/**
	 * @return top AST node
	 */
	public ASTBase getRootElement() {
		return _ast;
	}

	/**
	 * Returns AST node, which corresponds to given offset.
	 *
	 * @param offset
	 *            location in script
	 * @return AST node
	 */
	public ASTBase getElementAtOffset(int offset) {
		// Builds a TokenFinder over the current root on each call; nothing is cached between
		// lookups.
		TokenFinder tokFinder = new TokenFinder(this._ast);
		ASTBase token = tokFinder.tokenAt(offset);
		return token;
	}

	public CommonTokenStream getTokenStream() {
		return tokenStream;
	}
	
	/**
	 * Checks if AST wrapper was properly created.
	 *
	 * @return boolean value
	 */
	public boolean isValid() {
		// Both parts must exist, because a failed parse can leave the token stream set while the
		// AST is null.
		if (_ast != null && tokenStream != null)
			return true;
		else
			return false;
	}

	/**
	 * Accepts AST visitor.
	 *
	 * @param visitor
	 */
	public void accept(ASTVisitor visitor) {
		// When no AST was built this does nothing, so the visitor keeps its initial state.
		if (_ast != null)
			_ast.accept(visitor);
	}

	/**
	 * Parse main part of OScript code
	 *
	 * @param inputReader
	 *            script
	 * @param method
	 *            used parse method
	 * @throws IOException
	 *             read error
	 */
	private void parse(Reader inputReader, ParseMethod method) throws IOException {

		// The elapsed time is logged in the finally block, so it is reported even when parsing
		// throws.
		long start = System.currentTimeMillis();

		try {

			CharStream input = CharStreams.fromReader(inputReader);
			OScriptLexer lexer = new OScriptLexer(input);
			Preprocessor preproc = new Preprocessor(lexer);
			tokenStream = new CommonTokenStream(preproc);

			// Filling up front runs the lexer and Preprocessor over the whole input before
			// parsing, so the stream already holds every token when getTokenStream is called.
			tokenStream.fill();
			OScriptParser parser = new OScriptParser(tokenStream);
			// SLL prediction skips ANTLR's full-context fallback for speed. DefaultErrorStrategy
			// reports syntax errors and recovers from them instead of stopping.
			parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
			parser.setErrorHandler(new DefaultErrorStrategy());
			ParserRuleContext tree = doParse(parser, method);

			// Construct our AST
			ASTBuilder builder = new ASTBuilder(new ILogger() {
				@Override
				public void info(Location location, String message) {
					LOG.info(String.format("%d:%d-%d:%d : %s", location.getStartRow(), location.getStartCol(),
							location.getEndRow(), location.getEndCol(), message));
				}

				@Override
				public void warn(Location location, String message) {
					LOG.warn(String.format("%d:%d-%d:%d : %s", location.getStartRow(), location.getStartCol(),
							location.getEndRow(), location.getEndCol(), message));
				}

				@Override
				public void error(Location location, String message) {
					LOG.error(String.format("%d:%d-%d:%d : %s", location.getStartRow(), location.getStartCol(),
							location.getEndRow(), location.getEndCol(), message));
				}
			});
			tree.accept(builder);
			// getTopNode may return null, which the parent-link step below guards against.
			this._ast = builder.getTopNode();

			// Now set the parent links so we can traverse the AST easily
			if (_ast != null) {
				_ast.accept(new ParentSetter());
			}

		} catch (InvalidParseException e) {
			OScriptAST.LOG.error(String.format("OScript parse exception: %s.", e.getMessage()));
		} finally {
			long parseTime = System.currentTimeMillis() - start;
			OScriptAST.LOG.debug(String.format("OScript parsing took %d ms.", parseTime));
		}
	}

	
	/**
	 * Maps each ParseMethod to the parser entry rule of the same scope; for example, EXPRESSION
	 * parses a single expression through expr().
	 */
	private ParserRuleContext doParse(OScriptParser parser, ParseMethod method) {
		switch(method) {
			case FILE : 
				return parser.file();
				
			case SCRIPT_BODY : 
				return parser.scriptBody();
				
			case FUNCTION : 
				return parser.functionDef();
				
			case EXPRESSION : 
				return parser.expr();
		}
		
		return null;
	
	}
	
	public static OScriptAST create(String code, ParseMethod method) {
		return create(new StringReader(code), method);
	}
		
	/**
	 * The stream is decoded as UTF-8. An IOException makes each create overload return null rather
	 * than throw.
	 */
	public static OScriptAST create(InputStream stream, ParseMethod method) {
		try {
			return create(new InputStreamReader(stream,"UTF-8"), method);
		} catch (IOException e) {
			return null;
		}
	}
	
	public static OScriptAST create(IDocument document, ParseMethod method) {
		return create(document.get(), method);
	}

	/**
	 * Returns null only on IOException. Otherwise it returns an instance even after a failed
	 * parse, and isValid tells the two outcomes apart.
	 */
	public static OScriptAST create(Reader reader, ParseMethod method) {
		try {
			OScriptAST ast = new OScriptAST();
			ast.parse(reader, method);
			return ast;
		} catch(IOException e) {
			return null;
		}
	}	

}
