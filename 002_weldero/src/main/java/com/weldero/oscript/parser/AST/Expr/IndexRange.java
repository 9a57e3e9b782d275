/*
 * Represents a range access over the expression held by the Index base, with separate start and
 * end expressions that the constructor stores unchecked, so either may be null if the builder
 * passes null.
 */
package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

public class IndexRange extends Index
{
  ExprBase rangeStart;
  ExprBase rangeEnd;

  public IndexRange(ParserRuleContext ctx, ExprBase indexBase, ExprBase rangeStart, ExprBase rangeEnd)
  {
    super(ctx, indexBase);
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;
  }

  public ExprBase getRangeEnd()
  {
    return rangeEnd;
  }

  public ExprBase getRangeStart()
  {
    return rangeStart;
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
