/*
 * Models a function definition as a Feature with a return type Id, a list of argument declarations
 * and a list of body statements. The builder fills both lists after construction: arguments
 * through addArgument, and statements by adding to the list returned from getBody, since the body
 * has no add method. Both getters return the stored lists themselves, so their order is insertion
 * order.
 */
package com.weldero.oscript.parser.AST;

import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.stmt.StmtBase;
import com.weldero.oscript.parser.ASTVisitor;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/*
 * Models a function definition.
 */
public class Function extends Feature
{
  /**
   * Type of an //argument declaration//, used in function definitions.
   */
  public static class ArgDecl extends ASTBase
  {
    private Id name;
    private Id type;
    private ExprBase defaultValue;

    public ArgDecl(ParserRuleContext ctx, Id type, Id name, ExprBase defaultValue)
    {
      super(ctx);
      this.type = type;
      this.name = name;
      this.defaultValue = defaultValue;
    }

    public ExprBase getDefaultValue()
    {
      return defaultValue;
    }

    public Id getName()
    {
      return name;
    }

    public Id getType()
    {
      return type;
    }

    public String toString()
    {
      return String.format("[ArgDecl: %s@%s]", name.getName(), getLocation());
    }

    public void accept(ASTVisitor visitor)
    {
      // no-op; args are not directly visited
    }
  }

  /* Formal arguments of the function */
  private List<ArgDecl> arguments = new ArrayList<ArgDecl>();

  /* Body of the function */
  private List<StmtBase> body = new ArrayList<StmtBase>();

  private Id type;

  public Function(ParserRuleContext ctx, String modifier, Id name, Id type)
  {
    super(ctx, modifier, name);
    this.type = type;
  }

  public void addArgument(ArgDecl arg)
  {
    arguments.add(arg);
  }

  public List<ArgDecl> getArguments()
  {
    return arguments;
  }

  public List<StmtBase> getBody()
  {
    return body;
  }

  public Id getType()
  {
    return type;
  }

  public String toString()
  {
    // Uses name.getName(), so the bare name prints rather than the bracketed Id form that
    // Feature.toString would show.
    return String.format("[Function:%s@%s]", name.getName(), getLocation());
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
