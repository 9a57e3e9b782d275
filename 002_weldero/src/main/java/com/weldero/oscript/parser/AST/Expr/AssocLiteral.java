/*
 * Models an associative literal as an ordered list of key and value entries, which the builder
 * fills through addPair after construction; accept passes the whole node to the visitor, which
 * reads the entries itself.
 */
package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

public class AssocLiteral extends ExprBase
{
  public static class Entry
  {
    private ExprBase key;
    private ExprBase val;

    public Entry(ExprBase key, ExprBase val)
    {
      setKey(key);
      setVal(val);
    }

    public ExprBase getKey()
    {
      return key;
    }

    public ExprBase getVal()
    {
      return val;
    }

    public void setKey(ExprBase key)
    {
      this.key = key;
    }

    public void setVal(ExprBase val)
    {
      this.val = val;
    }
  }

  List<Entry> entries = new ArrayList<Entry>();

  public AssocLiteral(ParserRuleContext ctx)
  {
    super(ctx);
  }

  /**
   * Appends in call order, so entry order follows the calls, and a repeated key becomes a separate
   * entry rather than replacing the earlier one.
   */
  public void addPair(ExprBase key, ExprBase value)
  {
    entries.add(new Entry(key, value));
  }

  public List<Entry> getEntries()
  {
    return entries;
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
