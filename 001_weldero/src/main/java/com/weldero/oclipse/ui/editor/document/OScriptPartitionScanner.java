package com.weldero.oclipse.ui.editor.document;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * Splits OScript source into comment, string, preprocessor and quoted-name partitions. Everything
 * else is code, of the default content type.
 */
public class OScriptPartitionScanner extends RuleBasedPartitionScanner {

	/**
	 * The partition types this scanner produces, under the "__oscript_partitioning" partitioning.
	 */
	public static final String[] OSCRIPT_CONTENT_TYPES = { "__oscript_singleline_comment",
			"__oscript_multiline_comment", "__oscript_documentation_comment", "__oscript_preprocessor",
			"__oscript_single_quote_string", "__oscript_double_quote_string", "__oscript_long_string",
			"__oscript_hash_quoted_name" };

	public OScriptPartitionScanner() {
		setPredicateRules(createRules());
	}

	/**
	 * At each offset the rules are tried in this order, so "/**" is seen before "/*" and "#'"
	 * before the '#' of a directive. Quoted strings end at the line end; a doubled quote, the
	 * OScript escape, simply closes one string and opens the next. Comments and long (backquoted)
	 * strings that are not closed run to the end of the document.
	 */
	public static IPredicateRule[] createRules() {
		List<IPredicateRule> rules = new ArrayList<>();
		rules.add(new EndOfLineRule("//", new Token("__oscript_singleline_comment")));
		final IToken emptyComment = new Token("__oscript_multiline_comment");
		rules.add(new IPredicateRule() {
			@Override
			public IToken getSuccessToken() {
				return emptyComment;
			}

			@Override
			public IToken evaluate(ICharacterScanner scanner) {
				return evaluate(scanner, false);
			}

			@Override
			public IToken evaluate(ICharacterScanner scanner, boolean resume) {
				if (resume) {
					return Token.UNDEFINED;
				}
				String empty = "/**/";
				for (int i = 0; i < empty.length(); i++) {
					if (scanner.read() != empty.charAt(i)) {
						for (int j = 0; j <= i; j++) {
							scanner.unread();
						}
						return Token.UNDEFINED;
					}
				}
				return emptyComment;
			}
		});
		rules.add(new MultiLineRule("/**", "*/", new Token("__oscript_documentation_comment"), (char) 0, true));
		rules.add(new MultiLineRule("/*", "*/", new Token("__oscript_multiline_comment"), (char) 0, true));
		rules.add(new SingleLineRule("#'", "'#", new Token("__oscript_hash_quoted_name")));
		IToken preprocessor = new Token("__oscript_preprocessor");
		for (String directive : new String[] { "#define", "#ifdef", "#ifndef", "#else", "#endif" }) {
			rules.add(new EndOfLineRule(directive, preprocessor));
		}
		rules.add(new SingleLineRule("'", "'", new Token("__oscript_single_quote_string")));
		rules.add(new SingleLineRule("\"", "\"", new Token("__oscript_double_quote_string")));
		rules.add(new MultiLineRule("`", "`", new Token("__oscript_long_string"), (char) 0, true));
		return rules.toArray(new IPredicateRule[rules.size()]);
	}
}
