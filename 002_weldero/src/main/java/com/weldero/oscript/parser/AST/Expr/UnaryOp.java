/*
 * Represents a prefix operator applied to one operand, with the operator kept as text.
 */
package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

public class UnaryOp extends ExprBase
{
  private final String opName;
  private final ExprBase value;

  public UnaryOp(ParserRuleContext ctx, String opName, ExprBase value)
  {
    super(ctx);
    this.opName = opName;
    // For $, $$ and . a bare, unparenthesized Id operand becomes a string literal of its name, so
    // an Id foo is stored as "foo", while a parenthesized foo keeps its Id.
    if((opName.equals("$") || opName.equals("$$") || opName.equals("."))
        && value instanceof Id 
        && !value.getParenthesized()) {
      value = new StringLiteral(value.getContext(), ((Id)value).getName());
    }
    this.value = value;
  }

  public String getOpName()
  {
    return opName;
  }

  public ExprBase getValue()
  {
    return value;
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
