/*
 * Models a switch statement as the value being switched on plus an ordered list of case blocks;
 * each CaseBlock groups the case values that share a single body.
 */
package com.weldero.oscript.parser.AST.stmt;

import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.ASTVisitor;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Represents a <i>switch</i> statement
 */
public class Switch extends StmtBase {

    /**
     * Represents a block in a <i>case</i> statement
     */
    public static class CaseBlock
    {
        /**
         * Values are appended through addCase in call order; the body is filled by adding to the
         * list that getBody returns.
         */
        private List<ExprBase> cases = new ArrayList<>();
        private List<StmtBase> body  = new ArrayList<>();

        public void addCase(ExprBase caseValue)
        {
            cases.add(caseValue);
        }

        public List<StmtBase> getBody() {
            return body;
        }

        public List<ExprBase> getCases() {
            return cases;
        }
    }

    private ExprBase switchValue;
    private List<CaseBlock> caseBlocks = new ArrayList<>();

    public Switch(ParserRuleContext ctx, ExprBase value) {
        super(ctx);
        this.switchValue = value;
    }

    public void addCaseBlock(CaseBlock blk)
    {
        // Blocks keep insertion order, so the order they are added in is the order visitors see
        // them in.
        caseBlocks.add(blk);
    }

    public List<CaseBlock> getCaseBlocks() {
        return caseBlocks;
    }

    public ExprBase getSwitchValue() {
        return switchValue;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }


}
