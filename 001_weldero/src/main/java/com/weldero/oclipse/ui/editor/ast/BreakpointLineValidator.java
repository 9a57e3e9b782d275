/*
 * Walks an OScript AST to test whether a statement starts on a given line. Each overridden
 * statement visit compares the line of the statement's first token with the target. On a match it
 * records that line and does not descend into that statement; otherwise it continues into the
 * children through the base visitor. After accept, getNextBreakableLine returns the target line if
 * some statement matched, or -1 if none did.
 */
package com.weldero.oclipse.ui.editor.ast;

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
import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.Token;

public class BreakpointLineValidator extends ASTVisitor
{
	/**
	 * Target line, compared against ANTLR token lines, which count from 1.
	 */
	private final int _lineNo;
	/**
	 * Stays -1 until a matching statement is visited, and is only ever set to the target line
	 * itself.
	 */
	private int nextBreakableLine;

	public BreakpointLineValidator(int lineNo) {
		_lineNo = lineNo;
		this.nextBreakableLine = -1;
	}
	
	public int getNextBreakableLine() {
		return this.nextBreakableLine;
	}
	
	private boolean visitStmt(StmtBase node) {
		Token start = node.getContext().getStart();
		if (start.getLine() == this._lineNo) {
			this.nextBreakableLine = _lineNo;
			return false;
		}
		else
			return true;
	}

	
	@Override
	public void visit(VarDecl node) {
		if (visitStmt(node))
			super.visit(node);
	}

	@Override
	public void visit(Break node) {
		if (visitStmt(node))
			super.visit(node);
	}

	@Override
	public void visit(Continue node) {
		if (visitStmt(node))
			super.visit(node);
	}

	@Override
	public void visit(Expr node) {
		if (visitStmt(node))
			super.visit(node);
	}

	@Override
	public void visit(Goto node) {
		if (visitStmt(node))
			super.visit(node);
	}

	@Override
	public void visit(If node) {
		if (visitStmt(node))
			super.visit(node);
	}

	@Override
	public void visit(Label node) {
		if (visitStmt(node))
			super.visit(node);
	}

	@Override
	public void visit(Return node) {
		if (visitStmt(node))
			super.visit(node);
	}

	@Override
	public void visit(Switch node) {
		if (visitStmt(node))
			super.visit(node);
	}

	@Override
	public void visit(CForLoop node) {
		if (visitStmt(node))
			super.visit(node);
	}

	@Override
	public void visit(ForEach node) {
		if (visitStmt(node))
			super.visit(node);
	}

	@Override
	public void visit(Repeat node) {
		if (visitStmt(node))
			super.visit(node);
	}

	@Override
	public void visit(StructuredFor node) {
		if (visitStmt(node))
			super.visit(node);
	}

	@Override
	public void visit(While node) {
		if (visitStmt(node))
			super.visit(node);
	}
}
