/*
 * Walks an AST and prints to standard output the file name and the source text of the enclosing
 * statement or feature definition for every plus or minus expression that has an XLate node as a
 * direct operand.
 */
package com.weldero.oscript.parser.utils;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.BinaryOp;
import com.weldero.oscript.parser.AST.Expr.Call;
import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.XLate;
import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.stmt.StmtBase;
import com.weldero.oscript.parser.ASTVisitor;

public class XLateConcatFinder extends ASTVisitor {
	private String filename;

	public XLateConcatFinder(String filename) {
		this.filename = filename;
	}
	
	/**
	 * Climbs parent links until it reaches a statement or feature definition, so the node must
	 * have such an ancestor.
	 */
	private ASTBase getContext(ASTBase child) {
		while (!(child instanceof StmtBase) && !(child instanceof FeatureDefinition)) {
			child = child.getParent();
		}
		
		return child;
	}
	
	@Override
	public void visit(BinaryOp node) {
		// Children are visited through the base visitor before this node is checked; only direct
		// operands count, so in (XLate + a) + b only the inner expression is reported.
		super.visit(node);
		if ((node.getOp().equals("+") || node.getOp().equals("-")) && 
			(node.getLeft() instanceof XLate || node.getRight() instanceof XLate)) {
			ASTBase context = getContext(node);
			System.out.println(filename + ": ");
			System.out.println(context.getContext().getText());
			System.out.println();
		}
	}
	
	/**
	 * Visits only the receiver and the arguments, so any binary expression inside them is still
	 * checked.
	 */
	@Override
	public void visit(Call node) {
		node.getReceiver().accept(this);
		for (ExprBase arg: node.getArguments()) {
			arg.accept(this);
		}
	}
}
