/*
 * Models an if/else-if/else chain as two parallel lists: conditions holds one expression per if
 * clause, and clauses holds the matching bodies in the same order, with the else body at the end
 * when present.
 */
package com.weldero.oscript.parser.AST.stmt;

import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.ASTVisitor;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Represents an <i>if</i> statement with its conditional clauses and an optional else clause
 */

public class If extends StmtBase {

    public If(ParserRuleContext ctx) {
        super(ctx);
    }

    private List<ExprBase> conditions = new ArrayList<>();
    private ArrayList<List<StmtBase>> clauses = new ArrayList<>();
    private boolean hasElse=false;

    public void addElseClause(List<StmtBase> body)
    {
        hasElse = true;
        clauses.add(body);
    }

    public void addIfClause(ExprBase condition, List<StmtBase> body)
    {
        conditions.add(condition);
        // Keep the else clause last
        if (hasElse)
        {
            // Example: addIfClause(c1,b1), then addElseClause(e), then addIfClause(c2,b2) first
            // gives clauses [b1,e], then inserts b2 at index 1 for [b1,b2,e], so clauses.get(i)
            // still pairs with conditions.get(i).
            clauses.add(clauses.size()-1, body);
        } else
        {
            clauses.add(body);
        }
    }

    public ArrayList<List<StmtBase>> getClauses() {
        return clauses;
    }

    public List<ExprBase> getConditions() {
        return conditions;
    }

    public boolean isHasElse() {
        return hasElse;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }


}
