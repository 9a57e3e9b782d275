/*
 * Walks a built syntax tree once and records, on each child it reaches, the node that contains it,
 * so any node can then be traced up through its ancestors. Each visit method usually sends the
 * visitor into a child first and then sets that child's parent, so the walk is depth-first and
 * each child's own visit handles the grandchildren. Optional children are guarded by null checks;
 * children reached without a check must be non-null or the walk throws. Name and loop-variable
 * nodes only get a parent and are never visited.
 */
package com.weldero.oscript.parser;

import com.weldero.oscript.parser.AST.Expr.Assignment;
import com.weldero.oscript.parser.AST.Expr.AssocLiteral;
import com.weldero.oscript.parser.AST.Expr.BinaryOp;
import com.weldero.oscript.parser.AST.Expr.Call;
import com.weldero.oscript.parser.AST.Expr.Conditional;
import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.IndexElement;
import com.weldero.oscript.parser.AST.Expr.IndexRange;
import com.weldero.oscript.parser.AST.Expr.ListLiteral;
import com.weldero.oscript.parser.AST.Expr.UnaryOp;
import com.weldero.oscript.parser.AST.Feature;
import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.AST.Script;
import com.weldero.oscript.parser.AST.stmt.Break;
import com.weldero.oscript.parser.AST.stmt.CForLoop;
import com.weldero.oscript.parser.AST.stmt.Continue;
import com.weldero.oscript.parser.AST.stmt.Expr;
import com.weldero.oscript.parser.AST.stmt.ForEach;
import com.weldero.oscript.parser.AST.stmt.If;
import com.weldero.oscript.parser.AST.stmt.Repeat;
import com.weldero.oscript.parser.AST.stmt.Return;
import com.weldero.oscript.parser.AST.stmt.StmtBase;
import com.weldero.oscript.parser.AST.stmt.StructuredFor;
import com.weldero.oscript.parser.AST.stmt.Switch;
import com.weldero.oscript.parser.AST.stmt.VarDecl;
import com.weldero.oscript.parser.AST.stmt.While;

import java.util.List;

public class ParentSetter extends ASTVisitor {
	/**
	 * The name is parented but not visited; only a present default value is walked.
	 */
	@Override
	public void visit(FeatureDefinition node) {
		node.getName().setParent(node);
		if(node.getDefaultValue() != null) {
			node.getDefaultValue().accept(this);
			node.getDefaultValue().setParent(node);
		}
	}

	@Override
	public void visit(Script node) {
		node.getName().setParent(node);
		for(Function func : node.getFunctions()) {
			func.accept(this);
			func.setParent(node);
		}
	}
	
	/**
	 * Arguments add a level: each ArgDecl points to the function, while its name and default value
	 * point to the ArgDecl.
	 */
	@Override
	public void visit(Function node) {
		node.getName().setParent(node);
		for(Function.ArgDecl arg : node.getArguments()) {
			arg.setParent(node);
			arg.getName().setParent(arg);
			if(arg.getDefaultValue() != null) {
				arg.getDefaultValue().accept(this);
				arg.getDefaultValue().setParent(arg);
			}
		}
		for(StmtBase stmt : node.getBody()) {
			stmt.accept(this);
			stmt.setParent(node);
		}
	}
	
	@Override
	public void visit(Assignment node) {
		node.getLValue().accept(this);
		node.getLValue().setParent(node);
		node.getRValue().accept(this);
		node.getRValue().setParent(node);
	}

	/**
	 * Keys and values point to the literal itself, so Entry objects never appear on a parent
	 * chain.
	 */
	@Override
	public void visit(AssocLiteral node) {
		for(AssocLiteral.Entry entry : node.getEntries()) {
			entry.getKey().accept(this);
			entry.getKey().setParent(node);
			entry.getVal().accept(this);
			entry.getVal().setParent(node);
		}
	}

	@Override
	public void visit(BinaryOp node) {
		node.getLeft().accept(this);
		node.getLeft().setParent(node);
		node.getRight().accept(this);
		node.getRight().setParent(node);
	}

	@Override
	public void visit(Call node) {
		node.getReceiver().accept(this);
		node.getReceiver().setParent(node);
		for(ExprBase arg : node.getArguments()) {
			arg.accept(this);
			arg.setParent(node);
		}
	}

	/**
	 * All three parts are dereferenced without checks, so a conditional must have both branches.
	 */
	@Override
	public void visit(Conditional node) {
		node.getCondition().accept(this);
		node.getCondition().setParent(node);
		node.getTrueBranch().accept(this);
		node.getTrueBranch().setParent(node);
		node.getFalseBranch().accept(this);
		node.getFalseBranch().setParent(node);
	}

	@Override
	public void visit(Expr node) {
		node.getExpression().accept(this);
		node.getExpression().setParent(node);
	}

	@Override
	public void visit(IndexElement node) {
		node.getIndexBase().accept(this);
		node.getIndexBase().setParent(node);
		node.getIndex().accept(this);
		node.getIndex().setParent(node);
	}

	/**
	 * Only the base is required; either bound may be null, as in an open-ended range.
	 */
	@Override
	public void visit(IndexRange node) {
		node.getIndexBase().accept(this);
		node.getIndexBase().setParent(node);
		if(node.getRangeStart() != null) {
			node.getRangeStart().accept(this);
			node.getRangeStart().setParent(node);
		}
		if(node.getRangeEnd() != null) {
			node.getRangeEnd().accept(this);
			node.getRangeEnd().setParent(node);
		}
	}

	@Override
	public void visit(ListLiteral node) {
		for(ListLiteral.ListEntry entry : node.getListEntries()) {
			entry.getValue().accept(this);
			entry.getValue().setParent(node);
		}
	}

	@Override
	public void visit(UnaryOp node) {
		node.getValue().accept(this);
		node.getValue().setParent(node);
	}
	
	/**
	 * Names and initial values point straight to the VarDecl, not to their DeclPair; a pair
	 * without a value only parents its name.
	 */
	@Override
	public void visit(VarDecl node) {
		for(VarDecl.DeclPair decl : node.getDecls()) {
			decl.getName().setParent(node);
			if(decl.getValue() != null) {
				decl.getValue().accept(this);
				decl.getValue().setParent(node);
			}
		}
	}

	/**
	 * The condition is optional; with none, this node has no children to parent.
	 */
	@Override
	public void visit(Break node) {
		if(node.getCondition() != null) {
			node.getCondition().accept(this);
			node.getCondition().setParent(node);
		}
	}

	/**
	 * Each header expression may be absent, as in a loop with an empty header; body statements
	 * always point to the loop.
	 */
	@Override
	public void visit(CForLoop node) {
		if(node.getInitExpr() != null) {
			node.getInitExpr().accept(this);
			node.getInitExpr().setParent(node);
		}
		if(node.getCondExpr() != null) {
			node.getCondExpr().accept(this);
			node.getCondExpr().setParent(node);
		}
		if(node.getIncrExpr() != null) {
			node.getIncrExpr().accept(this);
			node.getIncrExpr().setParent(node);
		}
		for(StmtBase stmt : node.getBody()) {
			stmt.accept(this);
			stmt.setParent(node);
		}
	}

	@Override
	public void visit(Continue node) {
		if(node.getCondition() != null) {
			node.getCondition().accept(this);
			node.getCondition().setParent(node);
		}
	}

	@Override
	public void visit(ForEach node) {
		node.getLoopVariable().setParent(node);
		node.getLoopOver().accept(this);
		node.getLoopOver().setParent(node);
		for(StmtBase stmt : node.getBody()) {
			stmt.accept(this);
			stmt.setParent(node);
		}
	}

	/**
	 * Conditions and every clause's statements all point to the If itself, so a statement's parent
	 * does not tell which branch holds it; the two lists are walked separately, so their lengths
	 * are not compared here.
	 */
	@Override
	public void visit(If node) {
		for(ExprBase condition : node.getConditions()) {
			condition.accept(this);
			condition.setParent(node);
		}
		for(List<StmtBase> clause : node.getClauses()) {
			for(StmtBase stmt : clause) {
				stmt.accept(this);
				stmt.setParent(node);
			}
		}
	}

	@Override
	public void visit(Repeat node) {
		node.getCondition().accept(this);
		node.getCondition().setParent(node);
		for(StmtBase stmt : node.getBody()) {
			stmt.accept(this);
			stmt.setParent(node);
		}
	}

	@Override
	public void visit(Return node) {
		if(node.getReturnExpr() != null) {
			node.getReturnExpr().accept(this);
			node.getReturnExpr().setParent(node);
		}
	}

	/**
	 * Start and end are required, while the increment may be null.
	 */
	@Override
	public void visit(StructuredFor node) {
		node.getLoopVariable().setParent(node);
		node.getLoopStart().accept(this);
		node.getLoopStart().setParent(node);
		node.getLoopEnd().accept(this);
		node.getLoopEnd().setParent(node);
		if(node.getIncrement() != null) {
			node.getIncrement().accept(this);
			node.getIncrement().setParent(node);
		}
		for(StmtBase stmt : node.getBody()) {
			stmt.accept(this);
			stmt.setParent(node);
		}
	}

	/**
	 * Case values and body statements of every CaseBlock point to the Switch, so a CaseBlock never
	 * appears as a parent.
	 */
	@Override
	public void visit(Switch node) {
		node.getSwitchValue().accept(this);
		node.getSwitchValue().setParent(node);
		for(Switch.CaseBlock block : node.getCaseBlocks()) {
			for(ExprBase switchCase : block.getCases()) {
				switchCase.accept(this);
				switchCase.setParent(node);
			}
			for(StmtBase stmt : block.getBody()) {
				stmt.accept(this);
				stmt.setParent(node);
			}
		}
	}

	@Override
	public void visit(While node) {
		node.getCondition().accept(this);
		node.getCondition().setParent(node);
		for(StmtBase stmt : node.getBody()) {
			stmt.accept(this);
			stmt.setParent(node);
		}
	}

	/**
	 * Null features are skipped; here the parent is set before the visit, which gives the same
	 * result because no method in this class reads a node's own parent.
	 */
	@Override
	public void visit(ObjectDefn node) {
		for(Feature feature : node.getFeatures()) {
			if(feature != null) {
				feature.setParent(node);
				feature.accept(this);
			}
		}
	}
}
