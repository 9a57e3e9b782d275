/*
 * Collects string literals whose entire value matches at least one accept pattern and none of the
 * reject patterns, keeping them in the order they are visited.
 */
package com.weldero.oscript.parser.utils;

import com.weldero.oscript.parser.AST.Expr.StringLiteral;
import com.weldero.oscript.parser.ASTVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XLateCandidateFinder extends ASTVisitor {
	private List<Pattern> acceptPatterns;
	private List<Pattern> rejectPatterns;
	private List<StringLiteral> hits = new ArrayList<>();

	public XLateCandidateFinder(List<Pattern> accepts, List<Pattern> rejects) {
		this.acceptPatterns = accepts;
		this.rejectPatterns = rejects;
	}

	@Override
	public void visit(StringLiteral node) {
		boolean accepted = false;
		
		String text = node.getValue();
		for (Pattern accept: acceptPatterns) {
			Matcher matcher = accept.matcher(text);
			// matches requires the whole string to match, not just a substring.
			if (matcher.matches()) {
				accepted = true;
				break;
			}
		}
		// Rejection is checked after acceptance and overrides it, so a literal matching both lists
		// is never recorded.
		for (Pattern reject: rejectPatterns) {
			Matcher matcher = reject.matcher(text);
			if (matcher.matches()) {
				accepted = false;
				break;
			}
		}
		
		if (accepted) {
			hits.add(node);
		}
	}

	/**
	 * The accepted string literals, in the order they were visited.
	 */
	public List<StringLiteral> getHits() {
		return hits;
	}
}
