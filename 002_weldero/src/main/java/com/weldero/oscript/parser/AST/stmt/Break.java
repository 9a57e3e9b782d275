/*
 * Models a break statement as a statement node that carries one condition expression, stored
 * unchanged from the constructor.
 */
package com.weldero.oscript.parser.AST.stmt;

import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Represents a <i>break</i> statement
 */
public class Break extends StmtBase {
    private ExprBase condition;

    public Break(ParserRuleContext ctx, ExprBase condition) {
        super(ctx);
        this.condition = condition;
    }

    public ExprBase getCondition() {
        return condition;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        // Passing this selects the visitor's visit overload for Break, so each node type gets its
        // own handler.
        visitor.visit(this);
    }


}
