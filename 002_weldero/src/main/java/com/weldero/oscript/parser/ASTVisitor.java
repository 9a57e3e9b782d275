/*
 * Walks a parsed script tree by double dispatch: each node's accept is handed this visitor, and
 * each visit overload in turn hands it to the node's children, so a default instance reaches every
 * reachable node depth-first, parent before children. Literal, identifier, object-reference,
 * xlate, goto and label nodes are leaves whose visits do nothing. Optional children such as
 * default values, range bounds, loop header parts and return values are null-checked before
 * descending. Subclasses override single overloads to act on one node kind, or override visitBody
 * to limit which statement lists are entered, while inheriting the walk for everything else.
 */
package com.weldero.oscript.parser;

import com.weldero.oscript.parser.AST.Expr.Assignment;
import com.weldero.oscript.parser.AST.Expr.AssocLiteral;
import com.weldero.oscript.parser.AST.Expr.BinaryOp;
import com.weldero.oscript.parser.AST.Expr.BooleanLiteral;
import com.weldero.oscript.parser.AST.Expr.Call;
import com.weldero.oscript.parser.AST.Expr.Conditional;
import com.weldero.oscript.parser.AST.Expr.DateLiteral;
import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.Expr.IndexElement;
import com.weldero.oscript.parser.AST.Expr.IndexRange;
import com.weldero.oscript.parser.AST.Expr.IntegerLiteral;
import com.weldero.oscript.parser.AST.Expr.ListLiteral;
import com.weldero.oscript.parser.AST.Expr.None;
import com.weldero.oscript.parser.AST.Expr.ObjectID;
import com.weldero.oscript.parser.AST.Expr.ObjectName;
import com.weldero.oscript.parser.AST.Expr.RealLiteral;
import com.weldero.oscript.parser.AST.Expr.StringLiteral;
import com.weldero.oscript.parser.AST.Expr.UnaryOp;
import com.weldero.oscript.parser.AST.Expr.XLate;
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
import com.weldero.oscript.parser.AST.stmt.Goto;
import com.weldero.oscript.parser.AST.stmt.If;
import com.weldero.oscript.parser.AST.stmt.Label;
import com.weldero.oscript.parser.AST.stmt.Repeat;
import com.weldero.oscript.parser.AST.stmt.Return;
import com.weldero.oscript.parser.AST.stmt.StmtBase;
import com.weldero.oscript.parser.AST.stmt.StructuredFor;
import com.weldero.oscript.parser.AST.stmt.Switch;
import com.weldero.oscript.parser.AST.stmt.VarDecl;
import com.weldero.oscript.parser.AST.stmt.While;

import java.util.List;

/**
 * Visitor for AST tree.  Default implementation visits all child nodes.
 */
public class ASTVisitor {
	/**
	 * Shared by every node that owns a statement list (functions, for, for-each, while, repeat, if
	 * clauses and case blocks), so overriding it changes how all bodies are entered; statements
	 * are visited in list order.
	 */
	protected void visitBody(List<StmtBase> body) {
		for (StmtBase stmt: body) {
			stmt.accept(this);
		}
	}
	/**
	 * Null entries in the feature list are skipped rather than visited.
	 */
	public void visit(ObjectDefn node) {
		for (Feature feature: node.getFeatures()) {
			if (feature != null) {
				feature.accept(this);
			}
		}
	}
	public void visit(FeatureDefinition node) {
		node.getName().accept(this);
		if (node.getDefaultValue() != null) {
			node.getDefaultValue().accept(this);
		}
	}
	/**
	 * The script's name node is visited before any of its functions.
	 */
	public void visit(Script script) {
		script.getName().accept(this);
		for (Function func : script.getFunctions()) {
			func.accept(this);
		}
		
	}
	/**
	 * Visits the function name, then each argument name followed by its default value if present,
	 * then the body through visitBody.
	 */
	public void visit(Function function) {
		function.getName().accept(this);
		for (Function.ArgDecl arg : function.getArguments()) {
			arg.getName().accept(this);
			if (arg.getDefaultValue() != null) {
				arg.getDefaultValue().accept(this);
			}
		}
		visitBody(function.getBody());
	}
	public void visit(Assignment node) {
		node.getLValue().accept(this);
		node.getRValue().accept(this);
	}
	public void visit(AssocLiteral node) {
		for (AssocLiteral.Entry entry: node.getEntries()) {
			entry.getKey().accept(this);
			entry.getVal().accept(this);
		}
	}
	public void visit(BinaryOp node) {
		node.getLeft().accept(this);
		node.getRight().accept(this);
	}
	public void visit(BooleanLiteral node) {
	}
	/**
	 * The receiver is visited before the arguments, which follow in list order.
	 */
	public void visit(Call node) {
		node.getReceiver().accept(this);
		for (ExprBase arg : node.getArguments()) {
			arg.accept(this);
		}
	}
	public void visit(Conditional node) {
		node.getCondition().accept(this);
		node.getTrueBranch().accept(this);
		node.getFalseBranch().accept(this);
	}
	public void visit(DateLiteral node) {
	}
	public void visit(Id node) {
	}
	public void visit(IndexElement node) {
		node.getIndexBase().accept(this);
		node.getIndex().accept(this);
	}
	/**
	 * Either end of a range may be null, and only the bounds that are present are visited.
	 */
	public void visit(IndexRange node) {
		node.getIndexBase().accept(this);
		if (node.getRangeStart() != null) {
			node.getRangeStart().accept(this);
		}
		if (node.getRangeEnd() != null) {
			node.getRangeEnd().accept(this);
		}
	}
	public void visit(IntegerLiteral node) {
	}
	public void visit(ListLiteral node) {
		for (ListLiteral.ListEntry entry : node.getListEntries()) {
			entry.getValue().accept(this);
		}
	}
	public void visit(None node) {
	}
	public void visit(ObjectID node) {
	}
	public void visit(ObjectName node) {
	}
	public void visit(RealLiteral node) {
	}
	public void visit(StringLiteral node) {
	}
	public void visit(UnaryOp node) {
		node.getValue().accept(this);
	}
	public void visit(XLate node) {
	}
	/**
	 * Each declared name is visited before its optional initial value, pair by pair.
	 */
	public void visit(VarDecl node) {
		for (VarDecl.DeclPair pair : node.getDecls()) {
			pair.getName().accept(this);
			if (pair.getValue() != null) {
				pair.getValue().accept(this);
			}
		}
	}
	/**
	 * Break and continue carry an optional condition, visited only when it is present.
	 */
	public void visit(Break node) {
		if (node.getCondition() != null) {
			node.getCondition().accept(this);
		}
	}
	/**
	 * Any of the three header expressions may be null; the body is visited last.
	 */
	public void visit(CForLoop node) {
		if (node.getInitExpr() != null) {
			node.getInitExpr().accept(this);
		}
		if (node.getCondExpr() != null) {
			node.getCondExpr().accept(this);
		}
		if (node.getIncrExpr() != null) {
			node.getIncrExpr().accept(this);
		}
		visitBody(node.getBody());
	}
	public void visit(Continue node) {
		if (node.getCondition() != null) {
			node.getCondition().accept(this);
		}
	}
	public void visit(Expr node) {
		node.getExpression().accept(this);
	}
	public void visit(ForEach node) {
		node.getLoopVariable().accept(this);
		node.getLoopOver().accept(this);
		visitBody(node.getBody());
	}
	public void visit(Goto node) {
	}
	/**
	 * All conditions are visited first and then all clauses, so a visitor does not meet each
	 * condition directly before its own clause.
	 */
	public void visit(If node) {
		for (ExprBase condition : node.getConditions()) {
			condition.accept(this);
		}
		for (List<StmtBase> clause : node.getClauses()) {
			visitBody(clause);
		}
	}
	public void visit(Label node) {
	}
	/**
	 * The condition is visited before the body, the same order as for while.
	 */
	public void visit(Repeat node) {
		node.getCondition().accept(this);
		visitBody(node.getBody());
	}
	
	public void visit(Return node) {
		if (node.getReturnExpr() != null) {
			node.getReturnExpr().accept(this);
		}
	}
	
	/**
	 * Loop variable, start and end are always visited; only the increment may be null.
	 */
	public void visit(StructuredFor node) {
		node.getLoopVariable().accept(this);
		node.getLoopStart().accept(this);
		node.getLoopEnd().accept(this);
		if (node.getIncrement() != null) {
			node.getIncrement().accept(this);
		}
		visitBody(node.getBody());
	}
	/**
	 * The switch value comes first, then for each case block its case expressions before its body.
	 */
	public void visit(Switch node) {
		node.getSwitchValue().accept(this);
		for (Switch.CaseBlock block : node.getCaseBlocks()) {
			for (ExprBase switchCase : block.getCases()) {
				switchCase.accept(this);
			}
			visitBody(block.getBody());
		}
	}
	public void visit(While node) {
		node.getCondition().accept(this);
		visitBody(node.getBody());
	}
}
