/*
 * Holds an assignment as a target expression, a value expression and the operator text, all fixed
 * in the constructor and read through getters; accept hands the node to the visitor's matching
 * visit overload.
 */
package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

public class Assignment extends ExprBase
{
  private final ExprBase lValue;
  private final ExprBase rValue;
  private final String op;

  public Assignment(ParserRuleContext ctx, ExprBase lexpr, ExprBase rexpr, String op)
  {
    super(ctx);
    lValue = lexpr;
    rValue = rexpr;
    this.op = op;
  }

  public ExprBase getLValue()
  {
    return lValue;
  }

  public String getOp()
  {
    return op;
  }

  public ExprBase getRValue()
  {
    return rValue;
  }

  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
