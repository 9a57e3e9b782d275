/*
 * Models a goto statement that names its jump target by a label string; the label is kept as text,
 * not as a node.
 */
package com.weldero.oscript.parser.AST.stmt;

import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * The goto class represents a goto statement.
 */
public class Goto extends StmtBase {

    public String label;

    public Goto(ParserRuleContext ctx, String label) {
        super(ctx);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }
}
