/*
 * Collects the parameters and variable declarations visible at a source offset by walking an AST
 * and entering only the nodes that enclose that offset. getLocalVariables stores the offset and a
 * fresh list in fields, then lets the visitor fill the list. A Function adds its arguments first,
 * visitBody keeps only statements that start at or before the offset, and each VarDecl reached
 * adds its names. Compound statements must also contain the offset, so declarations inside a block
 * that ended earlier are left out, and expression nodes are never entered. The lookups share these
 * fields, so one instance must not run two lookups at once.
 */
package com.weldero.oscript.parser.utils;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.Assignment;
import com.weldero.oscript.parser.AST.Expr.AssocLiteral;
import com.weldero.oscript.parser.AST.Expr.BinaryOp;
import com.weldero.oscript.parser.AST.Expr.BooleanLiteral;
import com.weldero.oscript.parser.AST.Expr.Call;
import com.weldero.oscript.parser.AST.Expr.Conditional;
import com.weldero.oscript.parser.AST.Expr.DateLiteral;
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
import com.weldero.oscript.parser.ASTVisitor;

import java.util.LinkedList;
import java.util.List;

public class LocalVariableFinder extends ASTVisitor {
	/**
	 * One result entry; param is true for function arguments and false for declared locals.
	 */
	public static class LocalVar {
		public String name;
		public String type;
		public boolean param;

		public LocalVar( String name, String type, boolean param ) {
			this.name = name;
			this.type = type;
			this.param = param;
		}
	}

	/**
	 * Character offset being looked up; each getLocalVariables call sets it before the traversal
	 * reads it.
	 */
	private int seekOffset;
	private ASTBase ast;
	private List<LocalVar> localVars;

	public LocalVariableFinder( ASTBase ast ) {
		this.ast = ast;
	}
	
	/**
	 * Results come in traversal order, with arguments before body declarations: for f(Integer a) {
	 * String s; ... } at an offset after s, the list holds a, then s.
	 */
	public List<LocalVar> getLocalVariables( int offset ) {
		seekOffset = offset;
		localVars = new LinkedList<LocalVar>();
		ast.accept( this );
		return localVars;
	}

	// Only visit the statements that start before our location, so that
	// only the declarations occurring before the source location are collected.
	@Override
	protected void visitBody( List<StmtBase> body ) {
		for ( StmtBase stmt : body ) {
			if ( stmt.getLocation().getStartIdx() <= seekOffset ) {
				stmt.accept( this );
			}
		}
	}

	/**
	 * Only an object definition that contains the offset is entered, so other objects in the same
	 * tree add nothing.
	 */
	@Override
	public void visit(ObjectDefn node) {
		if ( node.getLocation().contains( seekOffset ) ) {
			super.visit( node );
		}
	}

	@Override
	public void visit(FeatureDefinition node) {
		if ( node.getLocation().contains( seekOffset ) ) {
			super.visit( node );
		}
	}

	@Override
	public void visit(Script node) {
		if ( node.getLocation().contains( seekOffset ) ) {
			super.visit( node );
		}
	}

	/**
	 * Arguments are added before super.visit walks the body, so they lead the list and are visible
	 * anywhere inside the function.
	 */
	@Override
	public void visit(Function node) {
		if ( node.getLocation().contains( seekOffset ) ) {
			for ( Function.ArgDecl decl : node.getArguments() ) {
				localVars.add( new LocalVar( decl.getName().getName(), decl.getType().getName(), true ) );
			}
			super.visit( node );
		}
	}

	/**
	 * Expression nodes hold no declarations, so this and the other empty overrides keep the
	 * traversal out of them.
	 */
	@Override
	public void visit(Assignment node) {
	}

	@Override
	public void visit(AssocLiteral node) {
	}

	@Override
	public void visit(BinaryOp node) {
	}

	@Override
	public void visit(BooleanLiteral node) {
	}

	@Override
	public void visit(Call node) {
	}

	@Override
	public void visit(Conditional node) {
	}

	@Override
	public void visit(DateLiteral node) {
	}

	@Override
	public void visit(Id node) {
	}

	@Override
	public void visit(IndexElement node) {
	}

	@Override
	public void visit(IndexRange node) {
	}

	@Override
	public void visit(IntegerLiteral node) {
	}

	@Override
	public void visit(ListLiteral node) {
	}

	@Override
	public void visit(None node) {
	}

	@Override
	public void visit(ObjectID node) {
	}

	@Override
	public void visit(ObjectName node) {
	}

	@Override
	public void visit(RealLiteral node) {
	}

	@Override
	public void visit(StringLiteral node) {
	}


	@Override
	public void visit(UnaryOp node) {
	}

	@Override
	public void visit(XLate node) {
	}

	/**
	 * There is no offset check here because visitBody already dropped declarations that start
	 * after the offset. A declaration starting at or before the offset is included, even one the
	 * offset sits inside. Every name in the statement gets the statement's single type.
	 */
	@Override
	public void visit(VarDecl node) {
		for ( VarDecl.DeclPair decl : node.getDecls() ) {
			localVars.add( new LocalVar( decl.getName().getName(), node.getType(), false ) );
		}
	}

	@Override
	public void visit(Break node) {
	}

	@Override
	public void visit(CForLoop node) {
		if ( node.getLocation().contains( seekOffset ) ) {
			super.visit( node );
		}
	}

	@Override
	public void visit(Continue node) {
	}

	@Override
	public void visit(Expr node) {
	}

	@Override
	public void visit(ForEach node) {
		if ( node.getLocation().contains( seekOffset ) ) {
			super.visit( node );
		}
	}

	@Override
	public void visit(Goto node) {
	}

	/**
	 * Worked case: an If spanning offsets 10 to 30, with offset 40, passes visitBody because 10 <=
	 * 40. This containment check then fails, so variables declared in its branches are skipped as
	 * out of scope.
	 */
	@Override
	public void visit(If node) {
		if ( node.getLocation().contains( seekOffset ) ) {
			super.visit( node );
		}
	}

	@Override
	public void visit(Label node) {
		if ( node.getLocation().contains( seekOffset ) ) {
			super.visit( node );
		}
	}

	@Override
	public void visit(Repeat node) {
		if ( node.getLocation().contains( seekOffset ) ) {
			super.visit( node );
		}
	}

	@Override
	public void visit(Return node) {
		if ( node.getLocation().contains( seekOffset ) ) {
			super.visit( node );
		}
	}

	@Override
	public void visit(StructuredFor node) {
		if ( node.getLocation().contains( seekOffset ) ) {
			super.visit( node );
		}
	}

	@Override
	public void visit(Switch node) {
		if ( node.getLocation().contains( seekOffset ) ) {
			super.visit( node );
		}
	}

	@Override
	public void visit(While node) {
		if ( node.getLocation().contains( seekOffset ) ) {
			super.visit( node );
		}
	}

}
