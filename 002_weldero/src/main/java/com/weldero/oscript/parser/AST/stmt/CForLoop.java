package com.weldero.oscript.parser.AST.stmt;

import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Represents a C style <i>for</i> loop
 */
public class CForLoop extends LoopBase {

    private final ExprBase initExpr;
    private final ExprBase condExpr;
    private final ExprBase incrExpr;

    /**
     * Creates a new for statement
     * @param ctx The ANTLR parser context of this statement
     * @param initExpr The initializing expression
     * @param condExpr The conditional expression
     * @param incrExpr The incrementing expression
     */
    public CForLoop(ParserRuleContext ctx, ExprBase initExpr, ExprBase condExpr, ExprBase incrExpr) {
        // The three expressions are fixed at construction; loop statements go into the inherited
        // body list instead.
        super(ctx);
        this.initExpr = initExpr;
        this.condExpr = condExpr;
        this.incrExpr = incrExpr;
    }

    public ExprBase getCondExpr() {
        return condExpr;
    }

    public ExprBase getIncrExpr() {
        return incrExpr;
    }

    public ExprBase getInitExpr() {
        return initExpr;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        // Passing this as a CForLoop selects the matching visit overload.
        visitor.visit(this);
    }


}
