/*
 * Resolves an expression back to the node that declares it. findDefinition first works out an
 * upper-cased name to look for and whether it refers to an object feature; feature names are
 * matched against the enclosing object definition's feature list, while other names are looked up
 * by re-visiting the usage's ancestors up to the enclosing function. The VarDecl and Function
 * overrides record the first matching declared name in shared state, and the visitBody override
 * keeps each scan to one statement list and to statements starting no later than the usage's row.
 */
package com.weldero.oscript.parser;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.BinaryOp;
import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.Expr.StringLiteral;
import com.weldero.oscript.parser.AST.Expr.UnaryOp;
import com.weldero.oscript.parser.AST.Feature;
import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.AST.Script;
import com.weldero.oscript.parser.AST.stmt.StmtBase;
import com.weldero.oscript.parser.AST.stmt.VarDecl;

import java.util.List;

/**
 * Visitor for finding the definition of the given Id node
 */
public class DefinitionFinder extends ASTVisitor {
	/**
	 * Result of the current search, set by the VarDecl and Function overrides and cleared at the
	 * start of each lookup.
	 */
	private ASTBase declaration = null;
	/**
	 * True while a body is being scanned, so any nested body met during that scan is skipped.
	 */
	boolean secondLayer = false;
	private String searchFor = null;
	private ExprBase usage;
	
	public DefinitionFinder() {
	}
	
	/**
	 * Returns the declaring Id node, or null when the usage's shape is not recognised or nothing
	 * matches.
	 */
	public ASTBase findDefinition(ExprBase usage) {
		this.usage = usage;
		boolean isFeature = false;
		ASTBase parent = usage.getParent();
		if (parent instanceof FeatureDefinition && ((FeatureDefinition)parent).getName() == usage) {
			isFeature = true;
			searchFor = ((Id)usage).getName().toUpperCase();	
		} else if (parent instanceof Function && ((Function)parent).getName() == usage) {
			isFeature = true;
			searchFor = ((Id)usage).getName().toUpperCase();	
		} else if (parent instanceof Script && ((Script)parent).getName() == usage) {
			isFeature = true;
			searchFor = ((Id)usage).getName().toUpperCase();	
		} else if (usage instanceof Id) {
			searchFor = ((Id)usage).getName().toUpperCase();	
		} else if (usage instanceof BinaryOp && ((BinaryOp)usage).getOp().equals(".")) {
			BinaryOp binop = (BinaryOp)usage;
			if (binop.getLeft() instanceof Id) {
				if (((Id) binop.getLeft()).getName().equalsIgnoreCase("this")) {
					if (binop.getRight() instanceof StringLiteral) {
						searchFor = ((StringLiteral)binop.getRight()).getValue().toUpperCase();			
						isFeature = true;
					}
				} else {
					searchFor = ((Id) binop.getLeft()).getName().toUpperCase();			
				}
			}
		} else if (usage instanceof UnaryOp && ((UnaryOp)usage).getOpName().equals(".")) {
			UnaryOp unop = (UnaryOp)usage;
			if (unop.getValue() instanceof StringLiteral) {
				searchFor = ((StringLiteral)unop.getValue()).getValue().toUpperCase();			
				isFeature = true;
			}
		}
		if (searchFor == null) {
			return null;
		}
		ASTBase node = usage.getParent();
		declaration = null;
		secondLayer = false;
		if (isFeature) {
			while (node != null && !(node instanceof ObjectDefn)) {
				node = node.getParent();
			}
			if (node != null) {
				ObjectDefn objdef = (ObjectDefn) node;
				for (Feature feature : objdef.getFeatures()) {
					if (feature != null && feature.getName().getName().equalsIgnoreCase(searchFor)) {
						return feature.getName();
					}
				}
			}
			return null;
		}
		// Walks outward, visiting each non-expression ancestor so its statement lists are scanned;
		// stops at a match, after the enclosing function, or on reaching an object definition. For
		// a usage on row 10 inside a while, in a function declaring x on row 3, the while body
		// finds nothing and then the function body's row-3 VarDecl matches.
		node.accept(this);
		while ((node = node.getParent()) != null && declaration == null) {
			if (node instanceof ObjectDefn) {
				break;
			}
			if (!(node instanceof ExprBase)) {
				node.accept(this);
			}
			if (node instanceof Function) {
				break;
			}
		}
		return declaration;
	}
	
	protected void visitBody(List<StmtBase> body) {
		if (secondLayer == true) {
			// don't visit the body
			return;
		}
		secondLayer = true;
		for (StmtBase stmt: body) {
			// Statements starting on the usage's own row are still scanned; the loop stops at the
			// first later statement or once a declaration is found.
			if (stmt.getLocation().getStartRow() <= usage.getLocation().getStartRow() && declaration == null) {
				stmt.accept(this);
			} else {
				break;
			}
		}
		secondLayer = false;
	}
	
	public void visit(VarDecl node) {
		for (VarDecl.DeclPair decl : node.getDecls()) {
			if (decl.getName().getName().toUpperCase().equals(searchFor)) {
				declaration = decl.getName();
				return;
			}
		}
	}

	/**
	 * An argument match is recorded first; the body scan then stops at once because declaration is
	 * already set.
	 */
	public void visit(Function function) {
		for (Function.ArgDecl arg : function.getArguments()) {
			if (arg.getName().getName().toUpperCase().equals(searchFor)) {
				declaration = arg.getName();
				break;
			}
		}
		visitBody(function.getBody());
	}

}
