/*
 * Builds OScriptToken instances for ANTLR and sets the nesting depth and block flags that the
 * lexer and the token type imply.
 */
package com.weldero.oscript.parser;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.TokenFactory;
import org.antlr.v4.runtime.TokenSource;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.misc.Pair;

public class OScriptTokenFactory implements TokenFactory<OScriptToken> {

	@Override
	public OScriptToken create(int type, String text) {
		// Tokens made by this overload keep nestingDepth 0 and both block flags false.
		return new OScriptToken(type, text);
	}

	@Override
	public OScriptToken create(Pair<TokenSource, CharStream> source, int type, String text, int channel, int start,
			int stop, int line, int charPositionInLine) {
		OScriptToken t = new OScriptToken(source, type, channel, start, stop);
		t.setLine(line);
		t.setCharPositionInLine(charPositionInLine);
		// When no text is passed, the text is the inclusive character range start to stop of the
		// input, e.g. start 4 and stop 6 give three characters.
		CharStream input = source.b;
		if (text != null) {
			t.setText(text);
		} else {
			t.setText(input.getText(Interval.of(start, stop)));
		}
		TokenSource s = source.a;
		// Only an OScriptLexer source supplies a nesting value, which is read at the moment create
		// runs; tokens from any other source keep 0.
		if (s instanceof OScriptLexer) {
			t.nestingDepth = ((OScriptLexer) s).nesting;
		}
		if (type == OScriptLexer.IF 
				|| type == OScriptLexer.ELSEIF 
				|| type == OScriptLexer.ELSE 
				|| type == OScriptLexer.WHILE 
				|| type == OScriptLexer.FOR 
				|| type == OScriptLexer.SWITCH 
				|| type == OScriptLexer.DEFAULT 
				|| type == OScriptLexer.CASE 
				|| type == OScriptLexer.REPEAT 
				|| type == OScriptLexer.FUNCTION
				|| type == OScriptLexer.SCRIPT
				|| type == OScriptLexer.OBJECT) {
			t.isOpeningBlock = true;
		}
		// ELSEIF and ELSE are also in the opening list, so they are flagged as both opening and
		// closing.
		if (type == OScriptLexer.ELSEIF 
				|| type == OScriptLexer.ELSE 
				|| type == OScriptLexer.END
				|| type == OScriptLexer.UNTIL
				|| type == OScriptLexer.ENDSCRIPT) {
			t.isClosingBlock = true;
		}
		return t;
	}

}
