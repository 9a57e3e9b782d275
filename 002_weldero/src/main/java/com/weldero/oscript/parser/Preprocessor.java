/*
 * Token source between the lexer and the parser that applies directives itself: DEFINE stores the
 * rest of its line as a body under the upper-cased name, while IFDEF/IFNDEF, PP_ELSE and PP_ENDIF
 * push, flip and pop a skip stack. Directive tokens and skipped tokens are consumed and never
 * returned. A returned ID whose upper-cased text has a stored body is replaced by that body's
 * tokens, fed from a stack before the lexer is read again, so expansions can nest.
 */
package com.weldero.oscript.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenFactory;
import org.antlr.v4.runtime.TokenSource;

public class Preprocessor implements TokenSource {
	protected TokenSource tokenSource;
	private boolean startOfLine = true;
	private Map<String, List<Token>> defineMap = new HashMap<String, List<Token>>();
	/**
	 * Top (index 0) is true while the current conditional block is skipped; empty means outside
	 * any block.
	 */
	private LinkedList<Boolean> skipStack = new LinkedList<Boolean>();
	private LinkedList<LinkedList<Token>> replacementStack = new LinkedList<LinkedList<Token>>();
	/**
	 * Parallel to replacementStack, holding the name whose expansion produced each pending list;
	 * with A defined as A + 1, the inner A is found here and returned unexpanded.
	 */
	private LinkedList<String> replacementBlacklist = new LinkedList<String>();
	
	public Preprocessor(TokenSource tokenStream) {
		this.tokenSource = tokenStream;
		// These count as defined for IFDEF, but an ID with a null body is returned as it is.
		defineMap.put("__FILE__", null);
		defineMap.put("__LINE__", null);
	}
	
	public int getCharPositionInLine() {
		return tokenSource.getCharPositionInLine();
	}

	public CharStream getInputStream() {
		return tokenSource.getInputStream();
	}

	public int getLine() {
		return tokenSource.getLine();
	}

	public String getSourceName() {
		return tokenSource.getSourceName();
	}

	public TokenFactory<?> getTokenFactory() {
		return tokenSource.getTokenFactory();
	}

	public Token nextToken() {
		Token token;
		boolean blacklisted = false;
		while(true) {
			if(!replacementStack.isEmpty()) {
				startOfLine = false;
				LinkedList<Token> toConsume = replacementStack.getFirst();
				token = toConsume.getFirst();
				toConsume.pop();
				// Checked before the pop below, so the last token of a body is still compared with
				// its own name.
				blacklisted = token.getType() == OScriptLexer.ID && replacementBlacklist.contains(token.getText().toUpperCase());
				if(toConsume.isEmpty()) { 
					replacementStack.pop();
					replacementBlacklist.pop();
				}
			} else {			
				token = tokenSource.nextToken();
				
				if(token.getType() == Token.EOF) {
					if(skipStack.size() != 0)
						System.err.println("Preprocessor depth of " + skipStack.size() + " at end of file");
					return token;
				}
	
				// Directives count only at the start of a line. WS tokens leave startOfLine
				// unchanged, so indented directives still qualify.
				if(startOfLine) {
					if(token.getType() == OScriptLexer.DEFINE) {
						((CommonToken) token).setChannel(5);
						
						Token name = getNextID();
						
						List<Token> replacement = new ArrayList<Token>();
						
						//Begin consuming until we hit the end of the line
						while(true) {
							Token next = tokenSource.nextToken();
							
							// A ';' is also an EOL token, but only a line end ends the body.
							if((next.getType() == OScriptLexer.EOL && !next.getText().equals(";"))
									|| next.getType() == OScriptLexer.NL_CONT
									|| next.getType() == Token.EOF) {
								((CommonToken) next).setChannel(5);
								break;
							}
							// Whitespace tokens after the name are kept in the body.
							replacement.add(next);
						}
						defineMap.put(name.getText().toUpperCase(), replacement);
						// startOfLine is still true because the line end was consumed above, so a
						// directive on the next line is recognised.
						continue;
					} else if(token.getType() == OScriptLexer.IFDEF
								|| token.getType() == OScriptLexer.IFNDEF) {
						((CommonToken) token).setChannel(5);
						
						Token name = getNextID();
						((CommonToken) name).setChannel(5);
						
						boolean invert = token.getType() == OScriptLexer.IFNDEF;
						
						boolean valueIsSet = defineMap.containsKey(name.getText().toUpperCase()) ^ invert;
						
						// A block is live only if its test passes and the enclosing block, if any,
						// is live.
						if(valueIsSet && (skipStack.isEmpty() || !skipStack.getFirst())) {
							skipStack.push(false);
						} else {
							skipStack.push(true);
						}
						continue;
					} else if(token.getType() == OScriptLexer.PP_ELSE) {
						((CommonToken) token).setChannel(5);
						//If the stack is empty we have an error anyway.
						if(skipStack.isEmpty())
							continue;
						
						boolean oldSkip = skipStack.getFirst();
						// Flips the branch unless the enclosing level at index 1 skips: outside
						// any skipped block, IFDEF of an undefined name pushes true and PP_ELSE
						// sets !true || false = false, so the else part is emitted; inside a
						// skipped block it stays true.
						skipStack.set(0, !oldSkip || (skipStack.size() > 1 && skipStack.get(1)));
						continue;
					} else if(token.getType() == OScriptLexer.PP_ENDIF) {
						((CommonToken) token).setChannel(5);
						//If the stack is empty we have an error anyway.
						if(skipStack.isEmpty())
							continue;
						
						skipStack.pop();
						continue;
					}
				}
			}
			
			// A ';' is an EOL token too, so a directive right after ';' on the same line also
			// counts.
			if(token.getType() == OScriptLexer.EOL
					|| token.getType() == OScriptLexer.NL_CONT) {
				startOfLine = true;
			} else if(token.getType() != OScriptLexer.WS) {
				startOfLine = false;
			}
			
			// Skipped tokens are hidden and dropped inside the loop, so IDs in them are never
			// expanded.
			if(skipStack.isEmpty() || !skipStack.getFirst()) {
				break;
			} else {
				((CommonToken) token).setChannel(5);
			}
		}
		
		if(token.getType() == OScriptLexer.ID) {
			List<Token> replacement = defineMap.get(token.getText().toUpperCase());
			if(replacement != null && !blacklisted) {
				// An empty body just removes the ID: nothing is pushed and the next token takes
				// its place.
				if(!replacement.isEmpty()) {
					LinkedList<Token> replacements = new LinkedList<Token>();
					for(Token tok : replacement)
						replacements.add(tok);
					replacementStack.push(replacements);
					replacementBlacklist.push(token.getText().toUpperCase());
				}
				
				// The recursive call takes the first pushed body token, which may itself expand
				// further.
				return nextToken();
			}
		}
		
		return token;
	}

	/**
	 * Returns the first token that is not WS. This may be a line end or EOF.
	 */
	private Token getNextID() {
		Token name = tokenSource.nextToken();
		//Skip any extraneous whitespace
		while(name.getType() == OScriptLexer.WS)
			name = tokenSource.nextToken();
		return name;
	}

	public void setTokenFactory(TokenFactory<?> factory) {
		tokenSource.setTokenFactory(factory);		
	}
}
