/*
 * Represents a choice between two branch expressions driven by a condition expression, all three
 * fixed at construction.
 */
package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

public class Conditional extends ExprBase
{
  ExprBase condition;
  ExprBase trueBranch;
  ExprBase falseBranch;

  public Conditional(ParserRuleContext ctx, ExprBase cond, ExprBase trueExpr, ExprBase falseExpr)
  {
    super(ctx);
    condition = cond;
    trueBranch = trueExpr;
    falseBranch = falseExpr;
  }

  public ExprBase getCondition()
  {
    return condition;
  }

  public ExprBase getFalseBranch()
  {
    return falseBranch;
  }

  public ExprBase getTrueBranch()
  {
    return trueBranch;
  }

  @Override
  public boolean isConstant()
  {
    // The node is constant only if the condition and both branches are; for example, three string
    // literals give true, but a single Id among them gives false.
    return condition.isConstant() && trueBranch.isConstant() && falseBranch.isConstant();
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
