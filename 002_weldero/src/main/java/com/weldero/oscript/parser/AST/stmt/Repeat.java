/*
 * Models a repeat loop as a loop node holding one condition expression plus the body inherited
 * from LoopBase, which callers fill through getBody.
 */
package com.weldero.oscript.parser.AST.stmt;

import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Represents a <i>Repeat</i> loop
 */
public class Repeat extends LoopBase {
    private ExprBase condition;
    public Repeat(ParserRuleContext ctx, ExprBase expr) {
        super(ctx);
        this.condition = expr;
    }

    public ExprBase getCondition() {
        return condition;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }

}
