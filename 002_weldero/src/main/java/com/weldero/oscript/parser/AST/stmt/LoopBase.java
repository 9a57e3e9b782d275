/*
 * Shared base for loop nodes, owning the list of body statements.
 */
package com.weldero.oscript.parser.AST.stmt;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * This is the base class for all loops
 */
public abstract class LoopBase extends StmtBase {


     protected LoopBase(ParserRuleContext ctx) {
        super(ctx);
    }

    /**
     * Starts empty; getBody returns this same list, so callers fill it directly.
     */
    protected List<StmtBase> body = new ArrayList<>();

    public List<StmtBase> getBody() {
        return body;
    }
}
