package com.weldero.oclipse.ui.editor.document;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPartitioningException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextUtilities;

/**
 * Auto edit strategy which runs the full suite of auto close operations
 * 
 *
 */
public class AutoCloseAutoEditStrategy extends AbstractOScriptAutoEditStrategy implements IAutoEditStrategy {

	@Override
	public void customizeDocumentCommand(IDocument document, DocumentCommand command) {
		// Checks run in this order and each may rewrite command.text, so later checks see the
		// rewritten text. A BadLocationException skips the remaining checks but keeps earlier
		// changes.
		try {
			if (isEnabled() && command.text != null) {
				/* Check for string delimiter */
				if (TextUtilities.endsWith(this.getStringDelimiters(), command.text) != -1) {
					if (isAutoCloseQuotes()) {
						this.autoCloseString(document, command);
					}
				}

				/* Check for open brackets */
				if (TextUtilities.endsWith(this.getOpeningBrackets(), command.text) != -1) {
					if (isAutoCloseParentheses()) {
						this.autoCloseBrackets(document, command);
					}
				}

				/* Check for close brackets */
				String[] closingBrackets = this.getClosingBrackets();
				int bracketPos = TextUtilities.endsWith(closingBrackets, command.text);
				if (bracketPos != -1) {
					// endsWith guarantees the text is at least as long as the bracket, so
					// substring cannot fail. The check requires the text to also start with that
					// bracket: ")" passes, "a)" does not.
					if (closingBrackets[bracketPos].equals(
							command.text.substring(0, closingBrackets[bracketPos].length()))) {
						if (isAutoCloseParentheses()) {
							this.skipCloseBrackets(document, command);
						}
					}
				}

				/* Check for new line delimiters */
				if (this.commandIsNewLineOnly(document, command)) {
					// Only the two quote-string partitions are split. Every other type, comments
					// included, goes to block closing.
					String ct = TextUtilities.getContentType(document, "__oscript_partitioning", command.offset, false);
					if (ct.equals("__oscript_double_quote_string") || ct.equals("__oscript_single_quote_string")) {
						this.splitString(document, command, ct);
					} else {
						this.insertNewLine(document, command);
					}
				}
			}

		} catch (BadLocationException e) {
		}
	}

	/**
	 * Create the string to indent the broken String line with.
	 * 
	 * @param document
	 *            the {@code IDocument} being processed
	 * @param delimiter
	 *            the delimiter of the string being broken
	 * @param offset
	 *            the offset for which to find the line information
	 * @return the indentation for the continued line
	 */
	private String getIndentForStringBreak(IDocument document, char delimiter, int offset)
			throws BadLocationException {
		IRegion lineInfo = document.getLineInformationOfOffset(offset);
		String line = document.get(lineInfo.getOffset(), lineInfo.getLength());
		String trimmedLine = line.trim();
		// indexOf(trimmed) gives the length of the leading white space. On a blank line trimmed is
		// "" and the indent is empty.
		int beginLine = line.indexOf(trimmedLine);

		String indent = line.substring(0, beginLine);
		// The continuation gets one extra tab unless the line already starts with the quote.
		// Example: "\tvar z = "ab" gives "\t\t", while a continuation line "\t\t"cd" keeps "\t\t".
		if (!trimmedLine.startsWith(String.valueOf(delimiter))) {
			indent += "\t";
		}
		return indent;
	}

	/**
	 * Split the String at the {@code command.text offset} position, continuing
	 * the String on the next line and indenting correctly.
	 * <p>
	 * E.g. If the document looks like, <code>(| signifies caret place)</code>
	 * </p>
	 * 
	 * <pre>
	 *     var z = "probl|em."
	 * </pre>
	 * <p>
	 * the result would look like
	 * </p>
	 * 
	 * <pre>
	 * var z = "probl" +
	 *       &quot;em.&quot;|
	 * </pre>
	 * 
	 * @param document
	 *            the {@code IDocument} being processed
	 * @param command
	 *            the {@code DocumentCommand}
	 * @param contentType
	 *            the content type of the document partition
	 * @throws BadLocationException
	 *             if {@code command.offset} is invalid within document
	 */
	private void splitString(IDocument document, DocumentCommand command, String contentType)
			throws BadLocationException {
		if (this.isAutoSplitStrings()) {
			IRegion region = document.getLineInformationOfOffset(command.offset);
			// Splitting happens only when the caret is before the end of the line. Enter at the
			// end of the line is left unchanged.
			if ((region.getOffset() + region.getLength()) > command.offset) {
				if (document instanceof IDocumentExtension3) {
					ITypedRegion partition = TextUtilities.getPartition(document, "__oscript_partitioning",
							command.offset, false);
					String lineDelimiter = command.text;
					// If the caret is inside the string, the quote is closed, " +" and the newline
					// added, and the quote reopened after the indent. At the partition start, only
					// the newline and indent are inserted, so the whole string moves down.
					if (partition.getOffset() != command.offset) {
						if (contentType.equals("__oscript_double_quote_string")) {
							command.text = String.format("\" +%s%s\"", lineDelimiter,
									this.getIndentForStringBreak(document, '"', command.offset));
						} else if (contentType.equals("__oscript_single_quote_string")) {
							command.text = String.format("' +%s%s'", lineDelimiter,
									this.getIndentForStringBreak(document, '\'', command.offset));
						}
					} else {
						if (contentType.equals("__oscript_double_quote_string")) {
							command.text = String.format("%s%s", lineDelimiter,
									this.getIndentForStringBreak(document, '"', command.offset));
						} else if (contentType.equals("__oscript_single_quote_string")) {
							command.text = String.format("%s%s", lineDelimiter,
									this.getIndentForStringBreak(document, '\'', command.offset));
						}
					}
				}
			}
		}
	}

	/**
	 * Insert a new line with the <code>end</code> statement if it hasn't been
	 * already inserted; also check to see if any code blocks are yet to be
	 * closed.
	 * 
	 * @param document
	 *            the {@code IDocument} being processed
	 * @param command
	 *            the command to be processed
	 * @throws BadLocationException
	 *             if {@code command.offset} is in an invalid location
	 */
	private void insertNewLine(IDocument document, DocumentCommand command) throws BadLocationException {
		if (this.isAutoCloseCodeBlocks()) {
			IRegion currentLineInfo = document.getLineInformationOfOffset(command.offset);
			/*
			 * check that we're at the end of the line.
			 */
			if (command.offset == (currentLineInfo.getOffset() + currentLineInfo.getLength())) {
				String keyword = findKeyword(document, currentLineInfo);
				if (keyword != null) {
					/*
					 * look to see if there is already a matching end statement
					 */
					int endLineNo = findMatchingEnd(document, command, keyword);
					if (endLineNo == -1) {
						this.insertEnd(document, command, currentLineInfo, keyword);
					} else {
						// A closing word was found below. An end is still inserted when the open
						// blocks above do not balance the closed blocks below, meaning that
						// closing word belongs to another block.
						if (this.countKeywordsUp(document, command) != this.countKeywordsDown(document, command)) {
							this.insertEnd(document, command, currentLineInfo, keyword);
						}
					}
				}
			}
		}
	}

	/**
	 * Find the next line which contains the matching keyword given by
	 * <code>keyword</code>
	 * 
	 * @param document
	 *            the {@code IDocument} being processed
	 * @param command
	 *            the command to be processed
	 * @param keyword
	 *            the keyword to search for
	 * @return the line number located
	 * @throws BadLocationException
	 *             if {@code command.offset} is an invalid location
	 */
	private int findMatchingEnd(IDocument document, DocumentCommand command, String keyword)
			throws BadLocationException {
		// matches() needs the whole trimmed line to be the closing word, so "end // x" does not
		// count. The scan runs to the end of the document and does not stop at the next function.
		Pattern matchingStmtPattern = keywordPatternMap.get(keywordMap.get(keyword));
		int lineNo = -1;
		for (int l = document.getLineOfOffset(command.offset) + 1; l < document.getNumberOfLines(); l++) {
			IRegion lr = document.getLineInformation(l);
			String ll = document.get(lr.getOffset(), lr.getLength()).trim();
			Matcher m = matchingStmtPattern.matcher(ll);
			if (m.matches()) {
				lineNo = l;
				break;
			}
		}
		return lineNo;
	}

	/**
	 * Perform the insertion of the <code>end</code> statement, after the
	 * caret.
	 * 
	 * @param document
	 *            the {@code IDocument} being processed
	 * @param command
	 *            the command to be processed
	 * @throws BadLocationException
	 *             if {@code command.offset} is an invalid location
	 */
	private void insertEnd(IDocument document, DocumentCommand command, IRegion keywordLine, String keyword)
			throws BadLocationException {
		// delPos is never -1 here, because this is reached only after commandIsNewLineOnly
		// returned true.
		int delPos = TextUtilities.endsWith(document.getLegalLineDelimiters(), command.text);
		String delimiter = document.getLegalLineDelimiters()[delPos];
		String indent = this.getIndentForEndStmt(document, keywordLine);
		StringBuilder sb = new StringBuilder(delimiter);
		sb.append(indent);
		sb.append("\t");
		// The caret lands on the indented blank line between the keyword and its closer. Example:
		// with indent "\t" and "\n", the text is "\n\t\t\n\tend" and the caret is at offset + 3.
		int caretOffset = sb.length();
		sb.append(delimiter);
		sb.append(indent);
		sb.append(keywordMap.get(keyword));
		command.text = sb.toString();
		command.shiftsCaret = false;
		command.caretOffset = command.offset + caretOffset;
	}

	/**
	 * Create the string to indent the <code>end</code> statement with.
	 * 
	 * @param document
	 *            the {@code IDocument} being processed
	 * @param line
	 *            the line information
	 * @return the leading white space of the line
	 * @throws BadLocationException
	 *             if {@code line} is invalid within the document
	 */
	private String getIndentForEndStmt(IDocument document, IRegion line) throws BadLocationException {
		String l = document.get(line.getOffset(), line.getLength());
		String trimmed = l.trim();
		return l.substring(0, l.indexOf(trimmed));
	}

	/**
	 * Count the number of open code blocks from {@code command.offset} down to
	 * the end of the file, stopping at the next {@code function} or
	 * {@code script} statement.
	 * 
	 * @param document
	 *            the {@code IDocument} being processed
	 * @param command
	 *            the command to be processed
	 * @return the balance between the number of code blocks opened and the
	 *         number closed
	 * @throws BadLocationException
	 *             if {@code command.offset} is an invalid location
	 */
	private int countKeywordsDown(IDocument document, DocumentCommand command) throws BadLocationException {
		int balance = 0;
		for (int l = document.getLineOfOffset(command.offset) + 1; l < document.getNumberOfLines(); l++) {
			IRegion li = document.getLineInformation(l);
			String ls = document.get(li.getOffset(), li.getLength()).toLowerCase();
			if (ls.trim().length() > 0) {
				String k = findKeyword(document, li);
				// Scanning stops at the next function or script line, which is not counted. else
				// and elseif continue an existing block, so they are not counted as opens. A line
				// holding both a keyword and "end" counts both.
				if (k != null && (k.equalsIgnoreCase("function") || k.equalsIgnoreCase("script"))) {
					break;
				} else if (k != null && (!k.equals("else") && (!k.equals("elseif")))) {
					balance--;
				}
				if (findKeyword(document, li, "end")) {
					balance++;
				}
			}
		}
		return balance;
	}

	/**
	 * Count the number of open code blocks from {@code command.offset} up to
	 * the first {@code function} or {@code script} statement, which is
	 * counted as well.
	 * 
	 * @param document
	 *            the {@code IDocument} being processed
	 * @param command
	 *            the command to be processed
	 * @return the balance between the number of code blocks opened and the
	 *         number closed
	 * @throws BadLocationException
	 *             if {@code command.offset} is an invalid location
	 */
	private int countKeywordsUp(IDocument document, DocumentCommand command) throws BadLocationException {
		int balance = 0;
		for (int p = document.getLineOfOffset(command.offset); p >= 0; p--) {
			IRegion pi = document.getLineInformation(p);
			String ps = document.get(pi.getOffset(), pi.getLength()).toLowerCase();
			if (ps.trim().length() > 0) {
				String k = findKeyword(document, pi);
				// Scanning upward includes the caret line. The enclosing function or script counts
				// as one open and ends the scan.
				if (k != null && (k.equalsIgnoreCase("function") || k.equalsIgnoreCase("script"))) {
					balance++;
					break;
				} else if (k != null && (!k.equals("else") && (!k.equals("elseif")))) {
					balance++;
				}
				if (findKeyword(document, pi, "end")) {
					balance--;
				}
			}
		}
		return balance;
	}

	/**
	 * Strip the leading and trailing <code>delimiter</code> from the text
	 * 
	 * @param text
	 *            the text to be stripped
	 * @param delimiter
	 *            the delimiter to search for
	 * @return the text without the surrounding delimiters
	 */
	private String stripQuotes(String text, char delimiter) {
		// Text of length 0 or 1 is returned unchanged, so a lone quote is never stripped to empty.
		if (text.length() > 1) {
			StringBuilder sb = new StringBuilder(text);
			if (text.startsWith(String.valueOf(delimiter))) {
				sb.deleteCharAt(0);
			}
			if (text.endsWith(String.valueOf(delimiter))) {
				sb.deleteCharAt(sb.length() - 1);
			}
			return sb.toString();
		}
		return text;
	}

	/**
	 * Auto close the quote string.
	 * 
	 * @param document
	 *            the document being processed
	 * @param command
	 *            the command to be processed
	 * @param partition
	 *            the partition being processed
	 * @param delimiter
	 *            the delimiter being searched for
	 * @param nextChar
	 *            the next character
	 * @param partDel
	 *            the delimiter of the partition
	 * @throws BadLocationException
	 *             if {@code command.offset} is in an invalid location
	 */
	private void autoCloseString(IDocument document, DocumentCommand command, ITypedRegion partition, char delimiter,
			char nextChar, char partDel) throws BadLocationException {
		String cmdText = this.stripQuotes(command.text, delimiter);
		// Multi-character text pasted inside a string of the same quote loses its surrounding
		// quotes, so the string is not closed early.
		if (command.text.length() > 1) {
			if (command.offset > partition.getOffset() && delimiter == partDel) {
				/* Remove the surrounding delimiters of the inserted text. */
				command.text = cmdText;
			}
		} else if (command.length > 0) {
			/* This character replaces another one under the selection. */
			StringBuilder sb = new StringBuilder(cmdText);
			// A quote typed over a selection replaces it with an empty pair, with the caret
			// between the two quotes.
			sb.append(delimiter);
			command.text = sb.toString();
			command.caretOffset = command.offset + 1;
			command.shiftsCaret = false;
		} else if (delimiter == nextChar && delimiter == partDel && command.offset > partition.getOffset()) {
			// Typing the closing quote just before an existing one steps over it instead of
			// doubling it.
			command.text = "";
			command.caretOffset = command.offset + 1;
			command.shiftsCaret = false;
		} else if (delimiter == partDel && command.offset == partition.getOffset()) {
			// A quote typed right at the opening quote starts a new concatenated string. Example:
			// |"abc" becomes "|" + "abc".
			StringBuilder sb = new StringBuilder();
			sb.append(delimiter);
			sb.append(delimiter);
			sb.append(" + ");
			command.text = sb.toString();
			command.caretOffset = command.offset + 1;
			command.shiftsCaret = false;
		} else if (delimiter == partDel
				&& document.get(partition.getOffset(), partition.getLength()).endsWith(String.valueOf(delimiter))) {
			// Inside a closed string of the same quote, the string is split at the caret: ab|c
			// becomes ab" + "c.
			StringBuilder sb = new StringBuilder(command.text);
			sb.append(" + ");
			sb.append(delimiter);
			command.text = sb.toString();
		}
	}

	/**
	 * Auto close the string in the specified document command.
	 * 
	 * @param document
	 *            the document being processed
	 * @param command
	 *            the command to be processed
	 */
	private void autoCloseString(IDocument document, DocumentCommand command) {
		try {
			// The typed quote is the last character of the text. getChar throws at the very end of
			// the document, so nothing is paired there.
			char delimiter = command.text.charAt(command.text.length() - 1);
			char next = document.getChar(command.offset);
			ITypedRegion partition;
			if (document instanceof IDocumentExtension3) {
				partition = ((IDocumentExtension3) document).getPartition("__oscript_partitioning", command.offset,
						false);
				String contentType = partition.getType();
				if (contentType.equals("__oscript_double_quote_string")) {
					this.autoCloseString(document, command, partition, delimiter, next, '"');
				} else if (contentType.equals("__oscript_single_quote_string")) {
					this.autoCloseString(document, command, partition, delimiter, next, '\'');
				} else if (contentType.equals("__oscript_long_string")) {
					this.autoCloseString(document, command, partition, delimiter, next, '`');
				} else if (contentType.equals(IDocument.DEFAULT_CONTENT_TYPE) && next != delimiter
						&& command.text.length() == 1) {
					// In code, a single quote not already followed by the same quote gets its
					// partner, with the caret placed between.
					StringBuilder buf = new StringBuilder(command.text);
					buf.append(delimiter);
					command.text = buf.toString();
					command.caretOffset = command.offset + 1;
					command.shiftsCaret = false;
				}
			} else {
				if (next != delimiter) {
					StringBuilder buf = new StringBuilder(command.text);
					buf.append(delimiter);
					command.text = buf.toString();
					command.caretOffset = command.offset + 1;
					command.shiftsCaret = false;
				}
			}
		} catch (BadLocationException | BadPartitioningException e) {
		}
	}

	/**
	 * Auto close the brackets/parentheses in the specified document command.
	 * 
	 * @param document
	 *            the document being processed
	 * @param command
	 *            the command to be processed
	 */
	private void autoCloseBrackets(IDocument document, DocumentCommand command) {
		try {
			/*
			 * Very similar to string handling. Check if we have the same number
			 * of opening and closing parenthesis in the current line.
			 */
			IRegion lineInfo = document.getLineInformationOfOffset(command.offset);
			String line = document.get(lineInfo.getOffset(), lineInfo.getLength());
			char bracket = command.text.charAt(command.text.length() - 1);
			// The text ends with "(", "[" or "{", so the result is never '\0' here.
			char matchingBracket = this.getMatchingBracket(bracket);
			// Counts use the whole current line before the insert, including brackets inside
			// strings. Example: "f(a))" has 1 open and 2 closing, so a typed "(" is inserted
			// alone.
			int opening = this.getNumberOfOccurrences(line, bracket);
			int closing = this.getNumberOfOccurrences(line, matchingBracket);
			StringBuilder buf = new StringBuilder(command.text);
			if (opening >= closing) {
				buf.append(matchingBracket);
				command.text = buf.toString();
				command.caretOffset = command.offset + 1;
				command.shiftsCaret = false;
			}

		} catch (BadLocationException e) {
		}
	}

	/**
	 * Skip over the closing brackets in the document command.
	 * 
	 * @param document
	 *            the document being processed
	 * @param command
	 *            the command being processed
	 */
	private void skipCloseBrackets(IDocument document, DocumentCommand command) {
		try {
			// The caret steps past an existing identical bracket instead of inserting a second
			// one.
			if (document.getChar(command.offset) == command.text.charAt(0)) {
				command.text = "";
				command.caretOffset = command.offset + 1;
				command.shiftsCaret = true;
			}
		} catch (BadLocationException e) {
		}
	}

	/**
	 * Count the number of occurrences of the character <code>c</code> in
	 * {@code s}.
	 * 
	 * @param s
	 *            the string to search
	 * @param c
	 *            the character to search for
	 * @return the number of occurrences of {@code c} in {@code s}
	 */
	private int getNumberOfOccurrences(String s, char c) {
		int result = 0;
		// The search starts at index -1 + 1 = 0.
		for (int index = -1; (index = s.indexOf(c, index + 1)) >= 0;) {
			result++;
		}
		return result;
	}

	/**
	 * Get the matching bracket for that specified by {@code b}
	 * 
	 * @param b
	 *            the opening bracket
	 * @return the matching closing bracket if {@code b} is an opening bracket,
	 *         otherwise '\0'
	 */
	private char getMatchingBracket(char b) {
		if (b == '(') {
			return ')';
		}
		if (b == '[') {
			return ']';
		}
		if (b == '{') {
			return '}';
		}
		return '\0';
	}

	/**
	 * The three arrays follow the same bracket order, so positions correspond across opening and
	 * closing brackets.
	 */
	private String[] getStringDelimiters() {
		return new String[] { "\"", "'", "`" };
	}

	private String[] getOpeningBrackets() {
		return new String[] { "(", "[", "{" };
	}

	private String[] getClosingBrackets() {
		return new String[] { ")", "]", "}" };
	}

}
