package com.weldero.oscript.parser.AST;

import com.weldero.oscript.parser.ASTVisitor;
import com.weldero.oscript.parser.Location;

import org.antlr.v4.runtime.ParserRuleContext;

/*
 * Base class for all nodes of the Abstract Syntax Tree.
 * Provides basic scaffolding for nodes, including access to
 * the location information from ANTLR, and the visitor pattern
 * for working with the tree.
 */
public abstract class ASTBase
{
  /* The parser context that generated this AST node */
  private ParserRuleContext ctx;
  /* The location information from the context, cached for fast access */
  private Location location;
  /* An upwards link to the parent node in the AST */
  private ASTBase parent;

  protected ASTBase(ParserRuleContext ctx)
  {
    this.ctx = ctx;
    // The location is computed once from the context here, and getLocation returns this same
    // object for the node's whole life.
    location = new Location(ctx);
  }

  public ParserRuleContext getContext()
  {
    return ctx;
  }

  public Location getLocation()
  {
    return location;
  }

  public ASTBase getParent()
  {
    return parent;
  }

  /**
   * The parent starts null and is only assigned here, so code walking up the tree must stop at
   * null.
   */
  public void setParent(ASTBase newParent)
  {
    parent = newParent;
  }

  /*
   * Returns true if the expression is a constant (literal)
   */
  public boolean isConstant()
  {
    // Only literal subclasses override this; every other node counts as non-constant.
    return false;
  }

  public abstract void accept(ASTVisitor visitor);
}
