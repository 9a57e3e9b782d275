/*
 * Models a list literal as an ordered series of entries, each pairing a value expression with a
 * boolean flag, both supplied by the builder through addEntry.
 */
package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

public class ListLiteral extends ExprBase
{
  public static class ListEntry
  {
    private final ExprBase value;
    /**
     * Stored unchanged from addEntry; this node does not interpret the flag, so any meaning it has
     * is applied by visitors.
     */
    private final boolean expand;

    public ListEntry(ExprBase value, boolean expand)
    {
      this.value = value;
      this.expand = expand;
    }

    public ExprBase getValue()
    {
      return value;
    }

    public boolean isExpand()
    {
      return expand;
    }
  }

  private List<ListEntry> listEntries = new ArrayList<ListEntry>();

  public List<ListEntry> getListEntries()
  {
    return listEntries;
  }

  public ListLiteral(ParserRuleContext ctx)
  {
    super(ctx);
  }

  /**
   * Appends in call order, so entry order matches the order in which the builder adds entries.
   */
  public void addEntry(ExprBase entry, boolean expand)
  {
    listEntries.add(new ListEntry(entry, expand));
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
