/*
 * Renders a parsed script as a parenthesised, s-expression-style text dump by visiting each AST
 * node and appending to one shared StringBuilder. Each visit method writes an opening tag, visits
 * its child nodes with accept so that they write their own text in place, and then closes the
 * parenthesis, so output order follows the order of the calls. Statement lists go through
 * visitBody, which puts each statement on its own line and tracks nesting in indentDepth. Call
 * getSExpr after visiting to read the text, and call reset to start a fresh dump.
 */
package com.weldero.oscript.parser.utils;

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
import com.weldero.oscript.parser.ASTVisitor;

import java.util.ArrayList;
import java.util.List;

public class SExpressionConverter extends ASTVisitor {
	/**
	 * Holds output from every visit since construction or the last reset, so visiting two trees
	 * without a reset concatenates their dumps.
	 */
	private StringBuilder sb = new StringBuilder();
	/**
	 * Current indentation prefix; each method that raises it restores the saved value before
	 * returning, so it is back to its entry value after each visit.
	 */
	private String indentDepth = "";

	public String getSExpr() {
		return sb.toString();
	}

	public void reset() {
		sb = new StringBuilder();
	}
	
	@Override
	protected void visitBody(List<StmtBase> body) {
		// The statements here are written with the caller's indent, and anything nested inside
		// them gets one more tab; restoring afterwards keeps sibling bodies at the same depth.
		String curIndent = indentDepth;
		indentDepth = curIndent + '\t';
		
		for (StmtBase stmt: body) {
			// Each statement starts on a new line, so callers such as While and Repeat need no
			// separator before the body, and an empty body writes nothing.
			sb.append('\n');
			sb.append(curIndent);
			stmt.accept(this);
		}
		indentDepth = curIndent;
	}

	@Override
	public void visit(ObjectDefn node) {
		sb.append("(ObjDefn name:" + node.getName().getName() + " package:"
				+ node.getPackageName());
		if (node.getParentObject() != null) {
			sb.append(" parent:" + node.getParentObject());
		}
		for (Feature feature : node.getFeatures()) {
			// Features are placed one per line with a fixed single tab, independent of
			// indentDepth.
			sb.append("\n\t");
			feature.accept(this);
		}
		sb.append(")");
	}

	@Override
	public void visit(FeatureDefinition node) {
		sb.append("(Feature type:" + node.getType().getName() + " name:"
				+ node.getName().getName());
		if (node.getDefaultValue() != null) {
			sb.append(" value:");
			node.getDefaultValue().accept(this);
		}
		sb.append(")");
	}

	@Override
	public void visit(Script node) {
		sb.append("(Script ");
		// Only the wrapper is written here; the base visitor's traversal visits the children, and
		// they append their own text between "(Script " and ")".
		super.visit(node);
		sb.append(")");
	}

	@Override
	public void visit(Function node) {
		String curIndent = indentDepth;
		// Raised before visitBody so the function's top-level statements are indented one tab,
		// since visitBody writes its entry indent before each statement.
		indentDepth += "\t";

		sb.append("(Function name:" + node.getName().getName() + " params:(");
		
		// Writes a space before every argument except the first, e.g. two args give "((Arg name:a)
		// (Arg type:Integer name:b value:1))".
		boolean first = true;
		for (Function.ArgDecl arg: node.getArguments()){
			if (!first) {
				sb.append(' ');
			}
			first = false;
			
			sb.append("(Arg ");
			if (arg.getType() != null) {
				sb.append("type:");
				sb.append(arg.getType().getName());
				sb.append(' ');
			}
			sb.append("name:");
			sb.append(arg.getName().getName());
			if (arg.getDefaultValue() != null) {
				sb.append(' ');
				sb.append("value:");
				arg.getDefaultValue().accept(this);
			}
			sb.append(")");
		}
		
		sb.append(") body:(");
		visitBody(node.getBody());
		sb.append("))");

		indentDepth = curIndent;
	}

	@Override
	public void visit(Assignment node) {
		sb.append("(Assignment ");
		node.getLValue().accept(this);
		sb.append(' ');
		node.getRValue().accept(this);
		sb.append(")");
	}

	@Override
	public void visit(AssocLiteral node) {
		sb.append("(Assoc ");
		super.visit(node);
		sb.append(")");
	}


	@Override
	public void visit(BinaryOp node) {
		sb.append("(binOp:");
		sb.append(node.getOp());
		sb.append(' ');
		node.getLeft().accept(this);
		sb.append(' ');
		node.getRight().accept(this);
		sb.append(")");
	}

	@Override
	public void visit(BooleanLiteral node) {
		// Booleans are printed like identifiers, with a leading quote and no closing one, e.g.
		// 'true.
		sb.append('\'');
		sb.append(node.value());
	}

	@Override
	public void visit(Call node) {
		sb.append("(Call ");
		node.getReceiver().accept(this);
		// Arguments follow the receiver, each with a leading space; no arguments gives just "(Call
		// receiver)".
		if (!node.getArguments().isEmpty()) {
			for (ExprBase expr: node.getArguments()) {
				sb.append(' ');
				expr.accept(this);
			}
		}
		sb.append(")");
	}

	@Override
	public void visit(Conditional node) {
		sb.append("(Cond ");
		node.getCondition().accept(this);
		sb.append(' ');
		node.getTrueBranch().accept(this);
		sb.append(' ');
		node.getFalseBranch().accept(this);
		sb.append(')');
	}

	@Override
	public void visit(DateLiteral node) {
		sb.append("(Date " + node.getContext().getText() + ")");
	}

	@Override
	public void visit(Id node) {
		// Identifiers appear as quoted symbols, e.g. 'foo.
		sb.append("'" + node.getName());
	}

	@Override
	public void visit(IndexElement node) {
		sb.append("(Index ");
		node.getIndexBase().accept(this);
		sb.append(' ');
		node.getIndex().accept(this);
		sb.append(')');
	}

	@Override
	public void visit(IndexRange node) {
		sb.append("(Slice ");
		node.getIndexBase().accept(this);
		// Either bound may be absent, so each one is labelled; a slice with only an end prints
		// "(Slice 'a end:3)".
		if (node.getRangeStart() != null) {
			sb.append(" start:");
			node.getRangeStart().accept(this);
		}
		if (node.getRangeEnd() != null) {
			sb.append(" end:");
			node.getRangeEnd().accept(this);
		}
		sb.append(')');
	}

	@Override
	public void visit(IntegerLiteral node) {
		sb.append(node.getValue());
	}

	@Override
	public void visit(ListLiteral node) {
		sb.append("(List");
		for (ListLiteral.ListEntry expr: node.getListEntries()) {
			sb.append(' ');
			// Expanded entries get their own wrapper so they can be told apart from plain values,
			// e.g. "(List 1 (Expand 'x))".
			if (expr.isExpand()) {
				sb.append("(Expand ");
				expr.getValue().accept(this);
				sb.append(')');
			} else {
			    expr.getValue().accept(this);				
			}
		}
		sb.append(')');
	}

	@Override
	public void visit(None node) {
		sb.append("'None");
	}

	@Override
	public void visit(ObjectID node) {
		sb.append('#');
		sb.append(node.getObjectID());
	}

	@Override
	public void visit(ObjectName node) {
		sb.append(node.getName());
	}

	@Override
	public void visit(RealLiteral node) {
		sb.append(node.getValue());
	}

	@Override
	public void visit(StringLiteral node) {
		sb.append('"');
		// Embedded double quotes are backslash-escaped so the value stays one quoted token: say
		// "hi" becomes "say \"hi\"".
		sb.append(node.getValue().replace("\"", "\\\""));
		sb.append('"');
	}

	@Override
	public void visit(UnaryOp node) {
		sb.append("(UnaryOp:");
		sb.append(node.getOpName());
		sb.append(' ');
		node.getValue().accept(this);
		sb.append(')');
	}

	@Override
	public void visit(XLate node) {
		sb.append("(XLate " + node.getGroup() + " " + node.getName() + ")");
	}

	@Override
	public void visit(VarDecl node) {
		sb.append("(VarDecl type:");
		sb.append(node.getType());
		// Each declared name is wrapped in its own parentheses with its initial value when
		// present, e.g. "(VarDecl type:Integer (a 1) (b))".
		for (VarDecl.DeclPair decl: node.getDecls()) {
			sb.append(' ');
			sb.append('(');
			sb.append(decl.getName().getName());
			if (decl.getValue() != null) {
				sb.append(' ');
				decl.getValue().accept(this);
			}
			sb.append(')');
		}
		sb.append(')');
	}

	@Override
	public void visit(Break node) {
		sb.append("(Break");
		if (node.getCondition() != null) {
			sb.append(' ');
			node.getCondition().accept(this);
		}
		sb.append(')');
	}

	@Override
	public void visit(CForLoop node) {
		sb.append("(CFor");
		if (node.getInitExpr() != null) {
			sb.append(' ');
			sb.append("init:");
			node.getInitExpr().accept(this);
		}
		if (node.getCondExpr() != null) {
			sb.append(' ');
			sb.append("cond:");
			node.getCondExpr().accept(this);
		}
		if (node.getIncrExpr() != null) {
			sb.append(' ');
			sb.append("incr:");
			node.getIncrExpr().accept(this);
		}
		// The body is always parenthesised, so a loop with no statements still ends in "()".
		sb.append(' ');
		sb.append('(');
		visitBody(node.getBody());
		sb.append(')');
		sb.append(')');
	}

	@Override
	public void visit(Continue node) {
		sb.append("(Continue");
		if (node.getCondition() != null) {
			sb.append(' ');
			node.getCondition().accept(this);
		}
		sb.append(')');
	}

	@Override
	public void visit(ForEach node) {
		sb.append("(ForEach ");
		sb.append(node.getLoopVariable().getName());
		sb.append(' ');
		node.getLoopOver().accept(this);
		sb.append(' ');
		sb.append('(');
		visitBody(node.getBody());
		sb.append(')');
		sb.append(')');
	}

	@Override
	public void visit(Goto node) {
		sb.append("(Goto " + node.getLabel() + ")");
	}

	@Override
	public void visit(If node) {
		sb.append("(If");
		List<ExprBase> conditions = node.getConditions();
		ArrayList<List<StmtBase>> clauses = node.getClauses();
		int i;
		// Conditions and clauses are paired by index; the loop stops at the shorter list so a
		// missing partner is never fetched.
		for (i = 0; i < conditions.size() && i < clauses.size(); i++) {
			sb.append(" (");
			conditions.get(i).accept(this);
			sb.append(" (");
			visitBody(clauses.get(i));
			sb.append("))");
		}
		// A clause left over after all conditions is the else branch, printed with an empty
		// condition: two conditions and three clauses give two "(cond (body))" groups and one "(()
		// (body))".
		if (i < clauses.size()) {
			sb.append(" (() (");
			visitBody(clauses.get(i));
			sb.append("))");
		}
		sb.append(')');
	}

	@Override
	public void visit(Label node) {
		sb.append("(Label '" + node.getName() + ")");
	}

	@Override
	public void visit(Repeat node) {
		// The condition is followed directly by the body, whose statements each begin on a new
		// line; an empty body yields "(Repeat cond:X)".
		sb.append("(Repeat cond:");
		node.getCondition().accept(this);
		visitBody(node.getBody());
		sb.append(')');
	}

	@Override
	public void visit(Return node) {
		sb.append("(Return");
		if (node.getReturnExpr() != null) {
			sb.append(' ');
			node.getReturnExpr().accept(this);
		}
		sb.append(')');
	}

	@Override
	public void visit(StructuredFor node) {
		sb.append(')');
	}

	@Override
	public void visit(Switch node) {
		sb.append(')');
	}

	@Override
	public void visit(While node) {
		sb.append("(While cond:");
		// As with Repeat, the body needs no separator because visitBody puts each statement on a
		// new line.
		node.getCondition().accept(this);
		visitBody(node.getBody());
		sb.append(')');
		
	}
}
