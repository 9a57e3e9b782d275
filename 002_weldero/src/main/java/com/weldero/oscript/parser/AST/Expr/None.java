/*
 * Represents an empty value node that carries nothing beyond its source location and only
 * dispatches itself to the visitor.
 */
package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

public class None extends ExprBase
{
  public None(ParserRuleContext ctx)
  {
    super(ctx);
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
