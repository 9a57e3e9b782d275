/*
 * Abstract base for members declared inside an object definition, holding the modifier text and
 * the name Id shared by field and function nodes.
 */
package com.weldero.oscript.parser.AST;

import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.Location;

import org.antlr.v4.runtime.ParserRuleContext;

/*
 * Represents a feature of an object. Base class for both methods and fields.
 */
public abstract class Feature extends ASTBase
{
  protected Id name;
  protected String modifier;
  /**
   * Stays null until setModifierLocation is called, because the constructor does not set it, so
   * callers must allow for null.
   */
  private Location modifierLocation;

  public Feature(ParserRuleContext ctx, String modifier, Id name)
  {
    super(ctx);
    this.modifier = modifier;
    this.name = name;
  }

  public Location getModifierLocation()
  {
    return modifierLocation;
  }

  public void setModifierLocation(Location loc)
  {
    modifierLocation = loc;
  }

  public Id getName()
  {
    return name;
  }

  public String getModifier()
  {
    return modifier;
  }

  public String toString()
  {
    return String.format("[Feature:%s@%s]", name, getLocation());
  }
}
