/*
 * Models a foreach loop as a loop variable identifier, the expression it iterates over, and the
 * body list inherited from LoopBase, which is filled after construction through getBody.
 */
package com.weldero.oscript.parser.AST.stmt;

import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Represents a <i>foreach</i> loop
 */
public class ForEach extends LoopBase {
    private Id loopVariable;
    private ExprBase loopOver;

    public ForEach(ParserRuleContext ctx, Id loopVariable, ExprBase loopOver) {
        super(ctx);
        this.loopVariable = loopVariable;
        this.loopOver = loopOver;
    }

    public ExprBase getLoopOver() {
        return loopOver;
    }

    public Id getLoopVariable() {
        return loopVariable;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        // Dispatches to the visitor's ForEach overload of visit.
        visitor.visit(this);
    }


}
