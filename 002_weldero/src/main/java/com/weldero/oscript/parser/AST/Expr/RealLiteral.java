/*
 * AST node holding a real literal as a double with its parse context; accept passes the node to
 * the visitor, and SExpressionConverter prints 1.5e3 as 1500.0.
 */
package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

public class RealLiteral extends ExprBase
{
  private double value;

  public RealLiteral(ParserRuleContext ctx, double value)
  {
    super(ctx);
    this.value = value;
  }

  public double getValue()
  {
    return value;
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
