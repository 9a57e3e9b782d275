/*
 * Collects document ranges for folding from an OScript AST and from its token stream.
 * findProjectionPositions clears the code list and walks the tree. The walk adds a range for the
 * object body and one for each function, C-style for, foreach, if, repeat and while node. Each
 * visit still descends, so nested blocks get their own ranges. findMultiLineCommentPositions
 * separately rebuilds the comment list from block comment tokens. The lists belong to the instance
 * and are returned directly, so a later find call clears and refills a list a caller may still
 * hold.
 */
package com.weldero.oclipse.ui.editor.ast;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.AST.stmt.CForLoop;
import com.weldero.oscript.parser.AST.stmt.ForEach;
import com.weldero.oscript.parser.AST.stmt.If;
import com.weldero.oscript.parser.AST.stmt.Repeat;
import com.weldero.oscript.parser.AST.stmt.While;
import com.weldero.oscript.parser.ASTVisitor;
import com.weldero.oscript.parser.Location;
import com.weldero.oscript.parser.OScriptLexer;
import com.weldero.oscript.parser.OScriptParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.CommonTokenStream;
import org.eclipse.jface.text.Position;

public class ProjectionPositionFinder extends ASTVisitor
{
	/**
	 * Extracted code blocks that will collapse
	 */
	private List<Position> positions = new ArrayList<>();
	/**
	 * Extracted comment blocks that will collapse
	 */
	private List<Position> commentPositions = new ArrayList<>();

	
	/**
	 * @return foldable blocks
	 */
	public List<Position> getProjectionPositions() {
		return positions;
	}
	
	/**
	 * @return Extracted comment blocks that will collapse
	 */
	public List<Position> getMultiLineCommentPositions() {
		return commentPositions;
	}

	/**
	 * Finds foldable blocks by traversing AST.
	 *
	 * @param ast
	 *            tree root
	 * @return foldable blocks
	 */
	public List<Position> findProjectionPositions(ASTBase ast) {
		// A null root skips clearing and returns the previous results as they are.
		if (ast != null) {			
			positions.clear();
			ast.accept(this);
		}
		return positions;
	}
	
	public List<Position> findMultiLineCommentPositions(CommonTokenStream tokens) {
		commentPositions.clear();
		tokens.getTokens()
				.forEach(
						token -> {
							if (token.getType() == OScriptLexer.BLOCK_COMMENT)
								commentPositions.add(new Position(token.getStartIndex(), token.getStopIndex() - token.getStartIndex() + 1));
						});
		return commentPositions;
	}
	
	@Override
	public void visit(ObjectDefn node) {
		// The context is cast to the file rule. The range runs from the start of the last EOL
		// token of objectDecl to one past the start of END.
		OScriptParser.FileContext ctx = (OScriptParser.FileContext)node.getContext();
		int start = ctx.objectDecl().EOL(ctx.objectDecl().EOL().size() - 1).getSymbol().getStartIndex();
		int end   = ctx.objectDecl().END().getSymbol().getStartIndex() + 1;
		// A range is added only if it starts after offset 0 and has a positive length. For
		// example, an EOL at 40 and END at 300 give offset 40, length 261.
		if(start > 0 && (end - start) > 0)
			positions.add(new Position(start, (end - start)));

		super.visit(node);
	}

	@Override
	public void visit(Function node) {
		// The length is end minus start with no +1, unlike the comment ranges, and it is added
		// without a size check. For example, start 100 and end 180 give length 80.
		Location loc = node.getLocation();
		int start = loc.getStartIdx();
		int end = loc.getEndIdx();
		positions.add(new Position(start, (end - start))); 
		super.visit(node);
	}
	
	@Override
	public void visit(CForLoop node) {
		Location loc = node.getLocation();
		int start = loc.getStartIdx();
		int end = loc.getEndIdx();
		positions.add(new Position(start, (end - start))); 
		super.visit(node);
	}
	
	@Override
	public void visit(ForEach node) {
		Location loc = node.getLocation();
		int start = loc.getStartIdx();
		int end = loc.getEndIdx();
		positions.add(new Position(start, (end - start))); 
		super.visit(node);
	}
	
	@Override
	public void visit(If node) {
		Location loc = node.getLocation();
		int start = loc.getStartIdx();
		int end = loc.getEndIdx();
		positions.add(new Position(start, (end - start))); 
		super.visit(node);
	}
	
	@Override
	public void visit(Repeat node) {
		Location loc = node.getLocation();
		int start = loc.getStartIdx();
		int end = loc.getEndIdx();
		positions.add(new Position(start, (end - start))); 
		super.visit(node);
	}

	@Override
	public void visit(While node) {
		Location loc = node.getLocation();
		int start = loc.getStartIdx();
		int end = loc.getEndIdx();		
		positions.add(new Position(start, (end - start))); 
		super.visit(node);
	}
}
