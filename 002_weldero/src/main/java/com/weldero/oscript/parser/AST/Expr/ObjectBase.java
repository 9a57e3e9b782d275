/*
 * Abstract grouping base under ExprBase, extended by ObjectID; it adds no state.
 */
package com.weldero.oscript.parser.AST.Expr;

import org.antlr.v4.runtime.ParserRuleContext;

public abstract class ObjectBase extends ExprBase
{
  protected ObjectBase(ParserRuleContext ctx)
  {
    super(ctx);
  }
}
