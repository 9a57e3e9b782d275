/*
 * Represents a declared field, adding a type Id and a default value expression to the modifier and
 * name kept by Feature.
 */
package com.weldero.oscript.parser.AST;

import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

public class FeatureDefinition extends Feature
{
  private ExprBase defaultValue;
  private Id type;

  public FeatureDefinition(ParserRuleContext ctx, String modifier, Id type, Id name, ExprBase defaultValue)
  {
    super(ctx, modifier, name);
    this.defaultValue = defaultValue;
    this.type = type;
  }

  public Id getType()
  {
    return type;
  }

  public ExprBase getDefaultValue()
  {
    return defaultValue;
  }

  public String toString()
  {
    // Formats the type and name through Id.toString, so each prints in the
    // [Id:name@row:col-row:col] form, and a null type prints as the word null.
    return String.format("[FeatureDefinition:%s: %s@%s]", type, getName(), getLocation());
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
