package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.AST.ASTBase;

import org.antlr.v4.runtime.ParserRuleContext;

public abstract class ExprBase extends ASTBase
{
  /* Tracks whether the expression was originally surrounded by parentheses.
     This is used to disambiguate a handful of cases in the grammar. */
  private boolean parenthesized = false;

  protected ExprBase(ParserRuleContext ctx)
  {
    super(ctx);
  }

  public boolean getParenthesized()
  {
    return parenthesized;
  }

  /**
   * This must be set before the node is passed to the BinaryOp or UnaryOp constructors, which read
   * it only once.
   */
  public void setParenthesized(boolean value)
  {
    parenthesized = value;
  }
}
