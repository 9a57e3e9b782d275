/*
 * Models a return statement holding the expression whose value is returned, stored unchanged from
 * the constructor.
 */
package com.weldero.oscript.parser.AST.stmt;

import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Represents a <i>return</i> statement
 */
public class Return extends StmtBase {

    private ExprBase returnExpr;

    public Return(ParserRuleContext ctx, ExprBase returnExpr) {
        super(ctx);
        this.returnExpr = returnExpr;
    }

    public ExprBase getReturnExpr() {
        return returnExpr;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        // Dispatches to the visitor's visit overload for Return, so each node type gets its own
        // handler.
        visitor.visit(this);
    }
}
