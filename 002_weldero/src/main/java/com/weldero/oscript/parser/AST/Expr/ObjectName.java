package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * An object named in source, kept as written (possibly #'..'# quoted, with "::").
 */
public class ObjectName extends ObjectBase
{
  private String name;

  public ObjectName(ParserRuleContext ctx, String name)
  {
    super(ctx);
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
