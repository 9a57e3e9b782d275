/*
 * Abstract base for indexing expressions that holds the expression being indexed; subclasses add
 * either one index or a start and end.
 */
package com.weldero.oscript.parser.AST.Expr;

import org.antlr.v4.runtime.ParserRuleContext;

public abstract class Index extends ExprBase
{
  private final ExprBase indexBase;

  public Index(ParserRuleContext ctx, ExprBase indexBase)
  {
    super(ctx);
    this.indexBase = indexBase;
  }

  public ExprBase getIndexBase()
  {
    return indexBase;
  }
}
