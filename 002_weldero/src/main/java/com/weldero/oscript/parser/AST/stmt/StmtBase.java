package com.weldero.oscript.parser.AST.stmt;

import com.weldero.oscript.parser.AST.ASTBase;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * This is the base class for all statements.
 */
public abstract class StmtBase extends ASTBase {
    /**
     * Protected so only statement subclasses build it; the context passes to ASTBase.
     */
    protected StmtBase(ParserRuleContext ctx)
    {
        super(ctx);
    }
}
