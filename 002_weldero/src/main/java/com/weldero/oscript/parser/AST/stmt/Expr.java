package com.weldero.oscript.parser.AST.stmt;

import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Represents an expression statement.  An expression statement contains a single expression.  It is used for example
 * as an entire line that is simply the expression "i++"
 */
public class Expr extends StmtBase {
    private ExprBase expression;
    public Expr(ParserRuleContext ctx, ExprBase expr) {
        super(ctx);
        this.expression = expr;
    }

    public ExprBase getExpression() {
        return this.expression;
    }

    /**
     * Unlike most statement nodes, the expression can be replaced after construction, so a pass
     * can substitute it without rebuilding the statement.
     */
    public void setExpression(ExprBase expression)
    {
        this.expression = expression;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }
}
