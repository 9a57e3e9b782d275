/*
 * AST node for a boolean literal, keeping its parse context; accept passes the node to the
 * ASTVisitor overload for this class.
 */
package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

public class BooleanLiteral extends ExprBase
{
  private boolean value;

  public BooleanLiteral(ParserRuleContext ctx, boolean value)
  {
    super(ctx);
    this.value = value;
  }

  public boolean value()
  {
    return value;
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
