/*
 * Represents access by a single index: the Index base keeps the indexed expression, this node
 * keeps the index expression, and accept dispatches to the visitor.
 */
package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

public class IndexElement extends Index
{
  private final ExprBase index;

  public IndexElement(ParserRuleContext ctx, ExprBase indexBase, ExprBase index)
  {
    super(ctx, indexBase);
    this.index = index;
  }

  public ExprBase getIndex()
  {
    return index;
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
