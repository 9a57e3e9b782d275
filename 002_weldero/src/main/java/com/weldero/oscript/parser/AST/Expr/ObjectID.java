/*
 * Represents an object reference by a numeric id fixed at construction, stored exactly as the int
 * given, with no range check applied here.
 */
package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

public class ObjectID extends ObjectBase
{
  private final int objectID;

  public ObjectID(
      ParserRuleContext ctx,
      int objectID)
  {
    super(ctx);
    this.objectID = objectID;
  }

  public int getObjectID()
  {
    return objectID;
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
