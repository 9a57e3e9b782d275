/*
 * Represents one quoted string literal as a candidate for externalizing. It keeps the text between
 * the quotes as first seen, the edited text and the quote character. updateDocument first adds a
 * //$NON-NLS-n$ marker to the string's line when the row is checked, and then rewrites the literal
 * when its text was edited.
 */
package com.weldero.oclipse.ui.dialogs;

import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;
import com.weldero.oclipse.ui.editor.OScriptEditorMessages;
import com.weldero.oclipse.ui.editor.ast.OScriptAST;
import com.weldero.oscript.parser.OScriptLexer;

import java.util.List;

import org.antlr.v4.runtime.Token;

public class ExternalizeStringsCandidateString extends ExternalizeStringsCandidate {
	private String initialString;
	private String newString;
	private char quoteChar;
	
	public ExternalizeStringsCandidateString(final AbstractOclipseTextEditor page, final int lineNumber, final int offset, final String text) {
		super(page, lineNumber, offset, text.length());

		// length is text.length(), so this drops the surrounding quotes: "'abc'" (length 5) gives
		// abc.
		initialString = text.substring(1, length - 1); // initialString starts at offset + 1 since the text includes a quote char at offset
		quoteChar = text.charAt(0);
		newString = initialString;
	}
	
	@Override
	public Object getValue(final Column col) {
		// The check-box column gets a Boolean; every other column gets the current string.
		if(col == Column.CHECK_BOX) {
			return isChecked;
		}
		
		return newString;
	}

	@Override
	public void setValue(final Column col, final Object newValue) {
		// Casts without checking, so the check-box column must receive a Boolean and every other
		// column a String.
		if(col == Column.CHECK_BOX) {
			isChecked = ((Boolean) newValue).booleanValue();
		} else {
			newString = (String) newValue;
		}
	}

	@Override
	public String getToolTip(final Column col) {
		// A tooltip shows the original text only on the value column, and only after an edit.
		if(col == Column.VALUE && !initialString.equals(newString)) {
			return OScriptEditorMessages.ExternalizeToolTip_Was + initialString;
		}
		
		return null;
	}

	@Override
	public String updateDocument(String contents) {
		if(isChecked) {
			// Update the line to include "//$NON-NLS-n$"
			String toReturn;
			// lineOffset points at the newline before the line, so lineText begins with it and
			// token start index plus lineOffset is an absolute position in contents; with no
			// earlier newline it is 0.
			final int lineStart = contents.lastIndexOf("\n", offset);
			final int lineOffset = (lineStart == -1) ? 0 : lineStart;
			final int lineEnd = contents.indexOf("\n", offset);
			final int end = (lineEnd == -1) ? contents.length() : lineEnd;
			String lineText = contents.substring(lineOffset, end);

			final OScriptAST ast = OScriptAST.create(lineText, OScriptAST.ParseMethod.EXPRESSION);
			final List<Token> tokens = ast.getTokenStream().getTokens();
			int stringCount = 0;
			int tokenCount = 0;
			int stringNumberOfInterest = 0;
			lineText = "";
			for(final Token thisToken : tokens) {
				++tokenCount;
				// Counts quoted strings on the line, skipping those that begin with a backtick.
				if(thisToken.getType() == OScriptLexer.STR && thisToken.getText().charAt(0) != '`') {
					++stringCount;
				}
				
				// Records the count once this candidate's own token is counted, making n its
				// 1-based position among those strings; if it is the second counted string, the
				// marker reads //$NON-NLS-2$.
				if(thisToken.getStartIndex() + lineOffset == offset) {
					stringNumberOfInterest = stringCount;
				}
				
				// The marker goes before the last token in the stream, EOF, so it ends up after
				// all real text on the line.
				if(tokenCount == tokens.size()) {
					lineText += "//$NON-NLS-" + stringNumberOfInterest + "$";
				}
				
				// EOF has no real text, so only the marker is added at that point.
				if(thisToken.getType() !=  Token.EOF) {
					lineText += thisToken.getText();
				}
			}
			
			toReturn = contents.substring(0, lineOffset);
			toReturn += lineText;
			toReturn += contents.substring(end, contents.length());
			contents = toReturn;
		} // end if the string is to be externalized
		
		// Update the string, if it's changed
		if(!initialString.equals(newString)) {
			// This uses the original offset and length, so it relies on the marker step leaving
			// the text before offset + length unchanged.
			String toReturn = contents.substring(0, offset);

			toReturn += quoteChar;
			toReturn += newString;
			toReturn += quoteChar;

			toReturn += contents.substring(offset + length, contents.length());
			contents = toReturn;	
		}
		
		return contents;
	}

}
