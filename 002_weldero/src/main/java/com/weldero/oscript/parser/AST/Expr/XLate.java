/*
 * Holds a reference made of a group string and a name string, stored exactly as the builder passes
 * them; the node only returns them and dispatches itself to the visitor.
 */
package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

public class XLate extends ExprBase
{
  private String group;
  private String name;

  public XLate(ParserRuleContext ctx, String group, String name)
  {
    super(ctx);
    this.group = group;
    this.name = name;
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }

  public String getGroup()
  {
    return group;
  }

  public String getName()
  {
    return name;
  }
}
