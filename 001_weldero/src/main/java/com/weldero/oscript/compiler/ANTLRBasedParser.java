/*
 * Turns OScript text into a checked AST by running it through a lexer, a preprocessor token
 * source, the generated parser, an ASTBuilder visitor and a ParentSetter, in that order. Parsing
 * first runs in fast SLL mode and stops at the first error. Only if that throws does it rewind the
 * tokens and parse again in full LL mode, printing errors to the console and recording them
 * through the nested strategy. File mode accepts an ObjectDefn or Function top node, and script
 * mode accepts a Script or Function.
 */
package com.weldero.oscript.compiler;

import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.AST.Script;
import com.weldero.oscript.parser.ASTBuilder;
import com.weldero.oscript.parser.ILogger;
import com.weldero.oscript.parser.Location;
import com.weldero.oscript.parser.OScriptLexer;
import com.weldero.oscript.parser.OScriptParser;
import com.weldero.oscript.parser.ParentSetter;
import com.weldero.oscript.parser.Preprocessor;

import java.io.IOException;

import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ConsoleErrorListener;
import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.atn.ParserATNSimulator;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * Parses OScript source into an AST with ANTLR and returns the top node with parent links set.
 * Unrecognizable text is reported as an OScriptParseException, other failures as an
 * OclipseCoreException.
 */
public class ANTLRBasedParser {
	
	/**
	 * This class wraps DefaultErrorStrategy to give us the ability to 
	 * detect any Error condition. It simply records a failure whenever
	 * beginErrorCondition is called.
	 */
	private class ErrorStrategy extends DefaultErrorStrategy {
		/**
		 * Starts false and is only ever set to true, so one instance tells whether any error
		 * occurred during a single parse.
		 */
		private boolean failed = false;
		
        @Override
		protected void beginErrorCondition(Parser recognizer) {
			// The default handling still runs, so the parser recovers and keeps going; the
			// override only adds the flag.
			super.beginErrorCondition(recognizer);
			failed = true;
		}
		public boolean getFailed() {
			return failed;
		}
	}
	
	public ObjectDefn parse(IFile sourceFile) throws CoreException{
	    CharStream stream;
        try {
            // A read failure is wrapped together with the workspace path of the file.
            stream = CharStreams.fromStream(sourceFile.getContents());
        } catch (IOException e) {
            throw new OclipseCoreException("Unable to read source file: " + sourceFile.getFullPath(), e);
        }
	    // False selects the file rule of the grammar rather than scriptBody.
	    return (ObjectDefn) parseCommon(stream, false);
    }

	public ObjectDefn parse(String contents) throws CoreException {
		CharStream stream = CharStreams.fromString(contents);
		return (ObjectDefn) parseCommon(stream, false);
	}

    private ASTBase parseCommon(CharStream inputStream, boolean script) throws CoreException {
	    OScriptLexer lexer = new OScriptLexer(inputStream);
        
	    //Wrap lexer in preprocessor
	    Preprocessor preproc = new Preprocessor(lexer);

	    //Create parser in order to directly parse a file - wrap in common token stream.
        CommonTokenStream tokens = new CommonTokenStream(preproc);

        OScriptParser parser = new OScriptParser(tokens);

        ((ParserATNSimulator) parser.getInterpreter()).setPredictionMode(PredictionMode.SLL);

	    boolean failed = false;        
	    // With no listeners the first pass stays silent, and BailErrorStrategy throws
	    // ParseCancellationException at the first error instead of recovering.
	    parser.removeErrorListeners();
        parser.setErrorHandler(new BailErrorStrategy());

        ParserRuleContext tree;

        try {
	        tree = 
	                (script) ? parser.scriptBody() : parser.file(); 
	    }
	    catch (ParseCancellationException ex) {
	        // The first pass has already consumed tokens; without the rewind the second pass would
	        // start partway through the stream.
	        tokens.seek(0); // rewind    	
	        parser.addErrorListener(ConsoleErrorListener.INSTANCE);
	        ErrorStrategy strat = new ErrorStrategy();
	        // A fresh strategy is needed because its failed flag cannot be reset.
	        parser.setErrorHandler(strat);
	        ((ParserATNSimulator) parser.getInterpreter()).setPredictionMode(PredictionMode.LL_EXACT_AMBIG_DETECTION);
	        
	        tree = 
	                (script) ? parser.scriptBody() : parser.file();	        
	        // This becomes true only if the LL pass also hits an error; a clean retry means the
	        // SLL failure was only a prediction limit.
	        failed = strat.getFailed();
	    }
	    if (failed) {
	           throw new OScriptParseException("Parse tree is unrecognizable.");
	    }

	    // Messages from the builder go to the plugin log by severity; the location argument is
	    // dropped.
	    ASTBuilder builder = new ASTBuilder(new ILogger() {
            
            @Override
            public void warn(Location location, String message) {
                OclipsePlugin.logWarning(message);
            }
            
            @Override
            public void info(Location location, String message) {
                OclipsePlugin.log(message);
                
            }
            
            @Override
            public void error(Location location, String message) {
                OclipsePlugin.logError(message);
                
            }
        });
	    
        // The visit fills in the builder's top node, read back below.
        tree.accept(builder);
        
        ParentSetter parentSetter = new ParentSetter();

	    ASTBase topNode = builder.getTopNode();
	    if (topNode == null) {
	        throw new OScriptParseException("Parse tree is unrecognizable.");
	    } else {
	        // Parent links are set before the type check, so the returned node already has them.
	        topNode.accept(parentSetter);
	    }
	    // For example, parseScript on text whose top node is an ObjectDefn fails all three tests
	    // and throws OclipseCoreException.
	    if (!(script && topNode instanceof Script ||
	            topNode instanceof Function ||   // a Function node is accepted in either mode
	            (!script && topNode instanceof ObjectDefn))) {
	        throw new OclipseCoreException("Parse generates errors.");
	    }
	    return topNode;
	}
	
	/**
	 * True selects the scriptBody grammar rule, and the result may be a Script or a Function node.
	 */
	public ASTBase parseScript(String contents) throws CoreException {
		CharStream stream = CharStreams.fromString(contents);
		return parseCommon(stream, true);
	}

}
