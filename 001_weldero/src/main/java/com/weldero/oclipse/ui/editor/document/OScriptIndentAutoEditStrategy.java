package com.weldero.oclipse.ui.editor.document;

import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

/**
 * Indents code as it is typed. A new line keeps the indentation of the line it breaks, one tab
 * deeper when the text before the caret opens a block. Typing the last letter of a word that
 * closes or continues a block, alone on its line, moves the line back to the level of its block.
 */
public class OScriptIndentAutoEditStrategy extends AbstractOScriptAutoEditStrategy {

	/**
	 * Words that close a block, or continue it at the level of the line that opened it.
	 */
	private static final Set<String> DEDENT_WORDS = Set.of("end", "else", "elseif", "case", "until", "endscript");

	/**
	 * Only plain inserts are handled. A new line that another strategy has already rewritten, for
	 * example to add an "end", is left alone.
	 */
	@Override
	public void customizeDocumentCommand(IDocument d, DocumentCommand c) {
		if (!isEnabled() || !isAutoIndentCode() || c.length != 0 || c.text == null) {
			return;
		}
		try {
			if (commandIsNewLineOnly(d, c)) {
				indentNewLine(d, c);
			} else if (c.text.length() == 1) {
				dedentLine(d, c);
			}
		} catch (BadLocationException e) {
		}
	}

	private void indentNewLine(IDocument d, DocumentCommand c) throws BadLocationException {
		IRegion line = d.getLineInformationOfOffset(c.offset);
		int end = findEndOfWhiteSpace(d, line.getOffset(), c.offset);
		StringBuilder sb = new StringBuilder(c.text);
		sb.append(d.get(line.getOffset(), end - line.getOffset()));
		// Only keywords in code before the caret count, so "x = 1 // if" opens nothing.
		if (findKeyword(d, line.getOffset(), c.offset - line.getOffset()) != null) {
			sb.append('\t');
		}
		c.text = sb.toString();
	}

	/**
	 * The line takes the indentation of the line that opened its block, found by walking up and
	 * skipping the blocks closed in between. A case sits one tab inside its switch. The indentation
	 * is computed afresh on each letter, so "else" followed by "if" stays where "else" put it.
	 */
	private void dedentLine(IDocument d, DocumentCommand c) throws BadLocationException {
		IRegion line = d.getLineInformationOfOffset(c.offset);
		String word = (d.get(line.getOffset(), c.offset - line.getOffset()) + c.text).trim();
		int lineEnd = line.getOffset() + line.getLength();
		if (!DEDENT_WORDS.contains(word.toLowerCase()) || d.get(c.offset, lineEnd - c.offset).trim().length() > 0) {
			return;
		}
		int balance = 0;
		for (int l = d.getLineOfOffset(c.offset) - 1; l >= 0; l--) {
			IRegion r = d.getLineInformation(l);
			if (findKeyword(d, r, "end") || findKeyword(d, r, "until") || findKeyword(d, r, "endscript")) {
				balance++;
			}
			String opener = findKeyword(d, r);
			if (opener != null && balance == 0) {
				String indent = d.get(r.getOffset(),
						findEndOfWhiteSpace(d, r.getOffset(), r.getOffset() + r.getLength()) - r.getOffset());
				if (word.equalsIgnoreCase("case") && opener.equals("switch")) {
					indent += "\t";
				}
				// The typed letter and the word before it are re-inserted after the new indentation.
				c.length = c.offset - line.getOffset();
				c.offset = line.getOffset();
				c.text = indent + word;
				return;
			}
			// else and elseif continue the block of their if, so they close nothing.
			if (opener != null && !opener.equals("else") && !opener.equals("elseif")) {
				balance--;
			}
		}
	}
}
