package com.weldero.oscript.parser.utils;

import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.stmt.VarDecl;
import com.weldero.oscript.parser.ASTVisitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pass in a ChangeMaker and a list of identifiers in their wanted case.
 * Visiting the AST of a code file and then requesting the contents
 * should give an updated file.
 *
 */
public class TweakCase extends ASTVisitor {
	private ChangeMaker changeMaker;
	/**
	 * Keys are lowercase and values are the wanted spelling. If two words differ only in case, the
	 * last one wins.
	 */
	private Map<String, String> conversionMap = new HashMap<>();

	public TweakCase(ChangeMaker changeMaker, List<String> wordList) {
		this.changeMaker = changeMaker;
		for (String word: wordList) {
			conversionMap.put(word.toLowerCase(), word);
		}
	}
	
	@Override
	public void visit(Id node) {
		String text = node.getContext().getText();
		String replacement = conversionMap.get(text.toLowerCase());
		if (replacement != null) {
			// The end index is inclusive, so 1 is added to get the exclusive end that makeChange
			// takes.
			changeMaker.makeChange(node.getLocation().getStartIdx(), 
								   node.getLocation().getEndIdx()+1, replacement);
		}
	}
	
	@Override
	public void visit(VarDecl node) {
		super.visit(node);
		
		String text = node.getContext().getText();
		String type = node.getType();
		// Only a type word at the very start of the declaration text is rewritten, and its length
		// comes from getType.
		if (text.startsWith(type)) { // XXXX more robust ways to do this
			String replacement = conversionMap.get(type.toLowerCase());
			if (replacement != null) {
				changeMaker.makeChange(node.getLocation().getStartIdx(),
									   node.getLocation().getStartIdx() + type.length(), 
									   replacement);
			}
		}
	}

	@Override
	public void visit(FeatureDefinition node) {
		super.visit(node);
		// The type and name Ids are passed to visit(Id) explicitly so their case gets adjusted.
		visit(node.getType());
		visit(node.getName());
	}

	@Override
	public void visit(Function node) {		
		super.visit(node);
		for (Function.ArgDecl arg: node.getArguments()) {
			if (arg.getType() != null) {
				visit(arg.getType());
			}
		}
	}
}
