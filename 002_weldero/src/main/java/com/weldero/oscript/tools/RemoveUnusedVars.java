package com.weldero.oscript.tools;

import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.stmt.StmtBase;
import com.weldero.oscript.parser.AST.stmt.VarDecl;
import com.weldero.oscript.parser.ASTVisitor;
import com.weldero.oscript.parser.OScriptLexer;
import com.weldero.oscript.parser.utils.ChangeMaker;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;

/**
 * A little tool that removes any declarations of variables never read.
 * Declarations that declare more than one variable are left alone.
 * 
 *
 */
public class RemoveUnusedVars extends ASTVisitor {

	private ChangeMaker changeMaker;

	private class Decl {
		public VarDecl decl;
		public boolean read = false;
		
		public Decl(VarDecl decl) {
			this.decl = decl;
		}
	}
	
	/**
	 * Declarations of one scope under upper-cased names, so matching ignores case. If a name is
	 * declared again in the same scope, the newer entry replaces the older one.
	 */
	private class StackFrame {
		Map<String, Decl> decls = new HashMap<String, Decl>();
		public void push(VarDecl decl, String name) {
			decls.put( name.toUpperCase(), new Decl(decl) );
		}
		/**
		 * Returns true and marks the declaration read when this scope declares the name, so the
		 * search stops at the innermost match.
		 */
		public boolean read(String name) {
			Decl decl = decls.get(name.toUpperCase());
			if (decl == null) return false;
			decl.read = true;
			return true;
		}
		public void removeUnused( ChangeMaker changeMaker, CommonTokenStream tokStream ) {
			for (String unusedName : decls.keySet()) {
				Decl decl = decls.get(unusedName);
				if (decl.decl.getDecls().size() > 1) continue;		// Don't mess with 'declare x, y'.
				if (decl.read) continue;
				int tokIdx = decl.decl.getContext().start.getTokenIndex() - 1;
				int startLocation = decl.decl.getLocation().getStartIdx();
				// Extend the removed range back over certain tokens just before the declaration.
				while (tokIdx > 0) {
					// WS tokens are taken into the removed range and scanning goes on. An EOL
					// token is taken in and ends the scan. Any other token ends it without
					// being taken in. Index 0 is never examined.
					Token tok = tokStream.get(tokIdx--);
					if (tok.getType() == OScriptLexer.WS) {
						startLocation = tok.getStartIndex();
						continue;
					}
					if (tok.getType() == OScriptLexer.EOL)
						startLocation = tok.getStartIndex();
					break;
				}
				changeMaker.makeChange(startLocation, decl.decl.getLocation().getEndIdx() + 1, "");
			}
		}
	}
	
	/**
	 * The innermost scope is at index 0; Id lookups walk outward from there.
	 */
	private List<StackFrame> stack = new LinkedList<StackFrame>();
	private CommonTokenStream tokStream;
	
	public RemoveUnusedVars( ChangeMaker changeMaker, 
	                         CommonTokenStream tokStream ) {
		this.changeMaker = changeMaker;
		this.tokStream = tokStream;
	}
	
	@Override
	public void visit( Id node ) {
		for (StackFrame frame : stack) {
			if (frame.read(node.getName())) break;
		}
	}
	
	@Override
	public void visit( VarDecl node ) {
		for (VarDecl.DeclPair decl : node.getDecls()) {
			// Stores the whole VarDecl under each of its names. The initialiser is visited after
			// the push, so in x := x the right side counts as a read of the new x.
			stack.get(0).push(node,decl.getName().getName());
			if (decl.getValue() != null)
				decl.getValue().accept(this);
		}
	}
	
	@Override
	protected void visitBody( List<StmtBase> body ) {
		stack.add(0, new StackFrame() );
		super.visitBody(body);
		// Removal runs as the scope closes, after every read inside it, nested scopes included,
		// has been seen.
		stack.get(0).removeUnused( changeMaker, tokStream );
		stack.remove(0);
	}

	@Override
	public void visit( Function node ) {
		super.visit( node );
		// Every scope pushed while visiting the function has been popped by now.
		assert stack.isEmpty();
	}
}
