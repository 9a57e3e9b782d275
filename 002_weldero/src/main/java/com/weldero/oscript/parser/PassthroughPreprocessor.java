/*
 * Token filter that applies no directive and only hides it: directive lines and each token inside
 * an IFDEF/IFNDEF block are moved to channel 5 and still returned, so a parser reading another
 * channel skips them.
 */
package com.weldero.oscript.parser;

import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenSource;

public class PassthroughPreprocessor extends Preprocessor {
	public PassthroughPreprocessor(TokenSource tokenStream) {
		super(tokenStream);
	}
	
	private boolean onPreprocLine = false;
	/**
	 * Count of open IFDEF/IFNDEF blocks; while above zero every token is hidden, whatever line it
	 * is on.
	 */
	private int depth = 0;
	
	@Override
	public Token nextToken() {
		CommonToken token = (CommonToken) tokenSource.nextToken();

		switch(token.getType()) {
			case OScriptLexer.IFDEF:
			case OScriptLexer.IFNDEF:
				depth += 1;
				// fall through
			case OScriptLexer.DEFINE:
			case OScriptLexer.PP_ELSE:
				onPreprocLine = true;
				break;
			case OScriptLexer.PP_ENDIF:
				depth -= 1;
				onPreprocLine = true;
				break;
		}
		
		if(depth > 0) {
			onPreprocLine = true;
		}
		
		if(onPreprocLine) {
			// A real line break (not a ';') ends the directive line
			if(token.getType() == OScriptLexer.EOL 
					&& !token.getText().equals(";"))
			  onPreprocLine = false;
			token.setChannel(5);
		}
		
		return token;
	}
}
