package com.weldero.oscript.parser.AST.stmt;

import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Represents a <i>for</i> loop
 */
public class StructuredFor extends LoopBase {

    private Id loopVariable;
    private ExprBase loopStart;
    private ExprBase loopEnd;
    private ExprBase increment;
    private boolean increasing; //Whether the loop counts up or down

    /**
     * Creates a new For statement
     * @param ctx The ANTLR parser context for this statement
     * @param loopVariable The loop variable
     * @param loopStart The starting expression.
     * @param loopEnd The ending expression.
     * @param increment The step expression.
     * @param increasing If the for loop is increasing
     */
    public StructuredFor(ParserRuleContext ctx, Id loopVariable, ExprBase loopStart, ExprBase loopEnd,
                         ExprBase increment, boolean increasing) {
        // The increment is stored as given; the direction is carried only by the separate
        // increasing flag.
        super(ctx);
        this.loopVariable = loopVariable;
        this.loopStart = loopStart;
        this.loopEnd = loopEnd;
        this.increment = increment;
        this.increasing = increasing;
    }

    public ExprBase getIncrement() {
        return increment;
    }

    public ExprBase getLoopEnd() {
        return loopEnd;
    }

    public ExprBase getLoopStart() {
        return loopStart;
    }

    public Id getLoopVariable() {
        return loopVariable;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        // Passing this as a StructuredFor selects the matching visit overload.
        visitor.visit(this);
    }

    /**
     * Readers need both this flag and getIncrement to know the direction and the step of the loop.
     */
    public boolean isIncreasing() {
        return increasing;
    }
}
