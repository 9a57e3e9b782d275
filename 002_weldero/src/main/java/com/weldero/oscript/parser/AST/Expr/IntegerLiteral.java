/*
 * AST node holding an integer literal as a long with its parse context; accept passes the node to
 * the visitor overload for this class.
 */
package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

public class IntegerLiteral extends ExprBase
{
  private long value;

  public IntegerLiteral(ParserRuleContext ctx, long value)
  {
    super(ctx);
    this.value = value;
  }

  public long getValue()
  {
    return value;
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
