/*
 * Represents an infix operation with the operator kept as text; for member access the constructor
 * rewrites a bare name on the right into a string literal.
 */
package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

public class BinaryOp extends ExprBase
{
  private final String op;
  private ExprBase left;
  private ExprBase right;

  public BinaryOp(ParserRuleContext ctx, ExprBase lexpr, String opname, ExprBase rexpr)
  {
    super(ctx);
    left = lexpr;
    right = rexpr;
    op = opname;
    // Convert Id in a member to a string
    if(op.equals(".") && !right.getParenthesized() && right instanceof Id) {
      right = new StringLiteral(right.getContext(), ((Id)right).getName());
    }
  }

  public ExprBase getLeft()
  {
    return left;
  }

  public String getOp()
  {
    return op;
  }

  public ExprBase getRight()
  {
    return right;
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
