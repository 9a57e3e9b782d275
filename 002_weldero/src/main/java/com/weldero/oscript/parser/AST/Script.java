package com.weldero.oscript.parser.AST;

import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.ASTVisitor;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/*
 * Models a script feature: its functions, the synthetic _Main first when there are free statements.
 */
public class Script extends Feature
{
  private List<Function> functions = new ArrayList<Function>();

  public Script(ParserRuleContext ctx, String modifier, Id name)
  {
    super(ctx, modifier, name);
  }

  public void addFunction(Function function)
  {
    functions.add(function);
  }

  public List<Function> getFunctions()
  {
    return functions;
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
