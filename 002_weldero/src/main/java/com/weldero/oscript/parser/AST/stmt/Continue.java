/*
 * Models a continue statement as a statement node that carries one condition expression, stored
 * unchanged from the constructor.
 */
package com.weldero.oscript.parser.AST.stmt;

import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Represents a <i>continue</i> statement
 */
public class Continue extends StmtBase {
    private ExprBase condition;

    public Continue(ParserRuleContext ctx, ExprBase condition) {
        super(ctx);
        this.condition = condition;
    }

    public ExprBase getCondition() {
        return condition;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        // Passing this picks the visitor's visit overload for Continue, giving this node type its
        // own handler.
        visitor.visit(this);
    }
}
