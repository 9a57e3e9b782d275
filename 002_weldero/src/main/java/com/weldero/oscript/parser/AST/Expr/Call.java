/*
 * Models a call as a receiver expression plus an argument list that starts empty and is filled
 * through addArgument in source order; getArguments returns that same stored list, not a copy.
 */
package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

public class Call extends ExprBase
{
  private final List<ExprBase> arguments = new ArrayList<ExprBase>();
  private final ExprBase receiver;

  public Call(ParserRuleContext ctx, ExprBase receiver)
  {
    super(ctx);
    this.receiver = receiver;
  }

  public void addArgument(ExprBase arg)
  {
    arguments.add(arg);
  }

  public List<ExprBase> getArguments()
  {
    return arguments;
  }

  public ExprBase getReceiver()
  {
    return receiver;
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
