package com.weldero.oscript.parser.AST.stmt;

import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * A label that goto statements jump to, named without its colon.
 */
public class Label extends StmtBase {

    private String name;

    public Label(ParserRuleContext ctx, String name) {
        super(ctx);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }
}
