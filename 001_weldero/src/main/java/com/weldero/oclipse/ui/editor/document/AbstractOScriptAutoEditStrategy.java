package com.weldero.oclipse.ui.editor.document;

import com.weldero.oclipse.OclipsePlugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPartitioningException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;

/**
 * Abstract class which implements the auto edit listener
 * 
 *
 */
public abstract class AbstractOScriptAutoEditStrategy implements IAutoEditStrategy {
	
	/**
	 * A map containing all the keywords and their terminating counterparts in
	 * oScript
	 */
	protected static final Map<String, String> keywordMap;

	static {
		// Keys are block-opening keywords and values are the words that close them. Every key and
		// every value must also have an entry in keywordPatternMap, because the lookups below do
		// not handle a missing pattern.
		Map<String, String> tmp = new HashMap<String, String>();
		tmp.put("object", "end");
		tmp.put("function", "end");
		tmp.put("script", "endscript");
		tmp.put("if", "end");
		tmp.put("else", "end");
		tmp.put("elseif", "end");
		tmp.put("switch", "end");
		tmp.put("case", "end");
		tmp.put("default", "end");
		tmp.put("while", "end");
		tmp.put("repeat", "until");
		tmp.put("for", "end");
		keywordMap = Collections.unmodifiableMap(tmp);
	}

	/**
	 * A map linking keywords to their specific pattern objects.
	 */
	protected static final Map<String, Pattern> keywordPatternMap;

	static {
		// Patterns use word boundaries and ignore case. "\bif\b" matches "If x" but not "elseif"
		// or "ifx", so "else" and "elseif" never match each other.
		Map<String, Pattern> tmpMap = new HashMap<>();
		tmpMap.put("object", Pattern.compile("\\bobject\\b", Pattern.CASE_INSENSITIVE));
		tmpMap.put("function", Pattern.compile("\\bfunction\\b", Pattern.CASE_INSENSITIVE));
		tmpMap.put("script", Pattern.compile("\\bscript\\b", Pattern.CASE_INSENSITIVE));
		tmpMap.put("if", Pattern.compile("\\bif\\b", Pattern.CASE_INSENSITIVE));
		tmpMap.put("else", Pattern.compile("\\belse\\b", Pattern.CASE_INSENSITIVE));
		tmpMap.put("elseif", Pattern.compile("\\belseif\\b", Pattern.CASE_INSENSITIVE));
		tmpMap.put("switch", Pattern.compile("\\bswitch\\b", Pattern.CASE_INSENSITIVE));
		tmpMap.put("case", Pattern.compile("\\bcase\\b", Pattern.CASE_INSENSITIVE));
		tmpMap.put("default", Pattern.compile("\\bdefault\\b", Pattern.CASE_INSENSITIVE));
		tmpMap.put("while", Pattern.compile("\\bwhile\\b", Pattern.CASE_INSENSITIVE));
		tmpMap.put("repeat", Pattern.compile("\\brepeat\\b", Pattern.CASE_INSENSITIVE));
		tmpMap.put("for", Pattern.compile("\\bfor\\b", Pattern.CASE_INSENSITIVE));
		tmpMap.put("end", Pattern.compile("\\bend\\b", Pattern.CASE_INSENSITIVE));
		tmpMap.put("endscript", Pattern.compile("\\bendscript\\b", Pattern.CASE_INSENSITIVE));
		tmpMap.put("until", Pattern.compile("\\buntil\\b", Pattern.CASE_INSENSITIVE));
		keywordPatternMap = Collections.unmodifiableMap(tmpMap);
	}

	/**
	 * Static reference to the {@code package} keyword pattern.
	 */
	protected static final Pattern packagePattern = Pattern.compile("\\bpackage\\b", Pattern.CASE_INSENSITIVE);

	/**
	 * Preference store
	 */
	private IPreferenceStore prefs = OclipsePlugin.getDefault().getPreferenceStore();

	/**
	 * Check if the command is a new line delimiter
	 * 
	 * @param d
	 *            The document
	 * @param c
	 *            The document command
	 * @return {@code true} if the {@code c.text} string is a new line
	 *         delimiter. otherwise, {@code false}
	 */
	protected boolean commandIsNewLineOnly(IDocument d, DocumentCommand c) {
		// Returns true only when the text is exactly one legal delimiter, such as "\n" or "\r\n".
		// Pasted text that merely ends with a delimiter, like "abc\n", gives false.
		int lineDelIndex = TextUtilities.endsWith(d.getLegalLineDelimiters(), c.text);
		if (lineDelIndex != -1) {
			if (d.getLegalLineDelimiters()[lineDelIndex].equals(c.text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Find the keyword, if any, which is found in the given region.
	 * 
	 * @param document
	 *            the document being processed
	 * @param offset
	 *            the offset
	 * @param length
	 *            the length
	 * @return the keyword, {@code null} if none exists.
	 * @exception BadLocationException
	 *                if the region is invalid within the document.
	 */
	protected String findKeyword(IDocument document, int offset, int length) throws BadLocationException {
		// Iteration follows HashMap order, which is unspecified. When a line holds several
		// keywords, such as "if" and "for", which one is returned is not fixed.
		for (String keyword : keywordMap.keySet()) {
			if (findKeyword(document, offset, length, keyword)) {
				return keyword;
			}
		}
		return null;
	}

	/**
	 * Runs the {@link #findKeyword} method with the region specified by
	 * <code>region</code>.
	 * 
	 * @param document
	 *            the document being processed
	 * @param region
	 *            the region
	 * @param keyword
	 *            the keyword to check
	 * @return {@code true} if the keyword is found in the region, otherwise
	 *         {@code false}
	 * @throws BadLocationException
	 *             if the {@code region} is invalid within the document.
	 * @see #findKeyword(IDocument, int, int, String) findKeyword(IDocument,
	 *      IRegion, String)
	 */
	protected boolean findKeyword(IDocument document, IRegion region, String keyword) throws BadLocationException {
		return findKeyword(document, region.getOffset(), region.getLength(), keyword);
	}

	/**
	 * Check to see whether the pattern in this class's hash map corresponding
	 * to each element in this class's keyword {@link #keywordMap hash map} is
	 * found within the specified region of the document.
	 * 
	 * @param document
	 *            the document being processed
	 * @param offset
	 *            the offset
	 * @param length
	 *            the length
	 * @param keyword
	 *            the keyword to check
	 * @return {@code true} if the keyword is found in the location specified,
	 *         otherwise {@code false}
	 * @throws BadLocationException
	 *             if the region is invalid within the document.
	 * @see #findKeyword(IDocument, int, int) findKeyword(IDocument,
	 *      IRegion)
	 */
	protected boolean findKeyword(IDocument document, int offset, int length, String keyword)
			throws BadLocationException {
		try {
			int keywordOffset = -1;
			// Only the first match in the region is used. keywordOffset converts its position to
			// an absolute document offset.
			String line = document.get(offset, length);
			Pattern pattern = keywordPatternMap.get(keyword);
			Matcher matcher = pattern.matcher(line);
			if (matcher.find()) {
				keywordOffset = offset + matcher.start();
			} else {
				return false;
			}
			/*
			 * Extra validation, works only for "object" at the moment
			 */
			boolean isValidMatch = true;
			// An "object" match counts only when it is the first "object" in the whole document
			// and a "package" keyword occurs somewhere before it. Any later "object" line is
			// rejected.
			if (keyword.equals("object")) {
				/*
				 * only the first object keyword in the document counts, and
				 * only when a package keyword precedes it
				 */
				isValidMatch = false;
				// The same pattern is run against the full text to find the first "object" in the
				// document.
				pattern = keywordPatternMap.get(keyword);
				matcher = pattern.matcher(document.get());
				if (matcher.find()) {
					int objOffset = matcher.start();
					if (objOffset == keywordOffset) {
						Matcher packageMatcher = packagePattern.matcher(document.get());
						if (packageMatcher.find()) {
							int packageOffset = packageMatcher.start();
							if (packageOffset < objOffset) {
								isValidMatch = true;
							}
						}
					}
				}
			}
			if (!isValidMatch) {
				return false;
			}

			/*
			 * Now we know we have a match, so we just need to make sure that
			 * we're in default content.
			 */
			String contentType = ((IDocumentExtension3) document).getContentType("__oscript_partitioning",
					keywordOffset, false);
			// Only matches in the default partition count, so keywords inside strings or comments
			// are ignored. The cast requires the document to implement IDocumentExtension3.
			if (!contentType.equals(IDocument.DEFAULT_CONTENT_TYPE)) {
				return false;
			}

		} catch (BadPartitioningException e) {
			// A missing "__oscript_partitioning" partitioning is reported as no match rather than
			// thrown.
			return false;
		}
		return true;
	}

	/**
	 * Find the keyword, if any, which is represented by {@code lineInfo}.
	 * 
	 * @param document
	 *            the document being processed
	 * @param lineInfo
	 *            line information object
	 * @return the keyword, {@code null} if none exists.
	 * @exception BadLocationException
	 *                if the {@code lineInfo} represents a wrong line number.
	 */
	protected String findKeyword(IDocument document, IRegion lineInfo) throws BadLocationException {
		return findKeyword(document, lineInfo.getOffset(), lineInfo.getLength());
	}

	/**
	 * Find the end of white space counting from {@code offset}.
	 * 
	 * @param document
	 *            the document being processed
	 * @param offset
	 *            the start offset
	 * @param end
	 *            the end position
	 * @return the end of white space position
	 * @exception BadLocationException
	 *                if an offset is invalid within the document.
	 */
	protected int findEndOfWhiteSpace(IDocument document, int offset, int end) throws BadLocationException {
		// Returns the first offset that is neither a space nor a tab. If the whole range is blank,
		// or offset >= end, it returns end.
		while (offset < end) {
			char c = document.getChar(offset);
			if (c != ' ' && c != '\t')
				return offset;
			offset++;
		}
		return end;
	}

	/**
	 * Check to see whether the user disabled the auto edit feature.
	 * 
	 * @return {@code true} if the auto edit feature is enabled, otherwise
	 *         {@code false}
	 */
	protected boolean isEnabled() {
		// Preferences are read on every call, so a changed setting takes effect without recreating
		// the strategy.
		return this.prefs.getBoolean("com.weldero.cside.pref.autoedit.enable");
	}

	/**
	 * Check to see whether the user wants comments to be closed automatically.
	 * 
	 * @return {@code true} if comments should be closed automatically.
	 *         Otherwise {@code false}
	 */
	protected boolean isAutoCloseComment() {
		return this.prefs.getBoolean("com.weldero.cside.pref.autoedit.closecomments");
	}

	/**
	 * Check to see whether the user wants parentheses to be closed
	 * automatically.
	 * 
	 * @return {@code true} if parentheses should be closed automatically.
	 *         Otherwise {@code false}
	 */
	protected boolean isAutoCloseParentheses() {
		return this.prefs.getBoolean("com.weldero.cside.pref.autoedit.closeparentheses");
	}

	/**
	 * Check to see whether the user wants quotes to be closed automatically.
	 * 
	 * @return {@code true} if quotes should be closed automatically. Otherwise
	 *         {@code false}
	 */
	protected boolean isAutoCloseQuotes() {
		return this.prefs.getBoolean("com.weldero.cside.pref.autoedit.closequotes");
	}

	/**
	 * Check to see whether the user wants any code blocks/statements(ie.
	 * functions, loops, switch statements, etc) to be closed automatically.
	 * 
	 * @return {@code true} if code blocks should be closed automatically.
	 *         Otherwise {@code false}
	 */
	protected boolean isAutoCloseCodeBlocks() {
		return this.prefs.getBoolean("com.weldero.cside.pref.autoedit.closestmts");
	}

	/**
	 * Check to see whether the user wants comments automatically indented,
	 * starting with an asterisk.
	 * 
	 * @return {@code true} if comments should be indented as described.
	 *         Otherwise {@code false}
	 */
	protected boolean isAutoIndentComment() {
		return this.prefs.getBoolean("com.weldero.cside.pref.autoedit.commentindent");
	}

	/**
	 * Check to see whether the user wants code to be automatically indented.
	 * 
	 * @return {@code true} if code should be indented properly. Otherwise
	 *         {@code false}
	 */
	protected boolean isAutoIndentCode() {
		return this.prefs.getBoolean("com.weldero.cside.pref.autoedit.indent");
	}

	/**
	 * Check to see whether the user wants strings to be automatically split
	 * among multiple lines.
	 * 
	 * @return {@code true} if strings should be split. Otherwise false
	 */
	protected boolean isAutoSplitStrings() {
		return this.prefs.getBoolean("com.weldero.cside.pref.autoedit.splitstrings");
	}

	/**
	 * Performs the necessary steps to customize the document.
	 * <p>
	 * Must be implemented by child classes.
	 * </p>
	 * 
	 * @param d
	 *            the {@code IDocument} to be customized
	 * @param c
	 *            The {@code DocumentCommand} to customize
	 */
	@Override
	public abstract void customizeDocumentCommand(IDocument d, DocumentCommand c);

}
