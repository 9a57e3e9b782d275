/*
 * Quoted expression. Evaluating it returns the wrapped expression unevaluated, and rendering
 * prefixes it with a single quote.
 */
package com.weldero.wizard;

public class SQuoted extends SExpr {
    private SExpr quotedExpr;

    public SQuoted(SExpr expr) {
        quotedExpr = expr;
    }

    @Override
    public String render() {
        return "'" + quotedExpr.render();
    }

    public SExpr getQuoted() {
        return quotedExpr;
    }

    @Override
    public SExpr evaluate( SExprEnvironment env ) throws EvalException {
        return quotedExpr;
    }
}
