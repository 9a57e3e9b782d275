package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;
import com.weldero.oscript.parser.Location;

import org.antlr.v4.runtime.ParserRuleContext;

public class Id extends ExprBase
{
  /*
   * The actual id. With the quote delimiters removed for quoted IDs.
   */
  private String name;
  /*
   * The name as it appears in the source text (kept around for errors).
   */
  private String quotedName;
  /*
   * The name was quoted in the source text like #'foo'#.
   */
  private boolean isQuoted;

  public Id(ParserRuleContext ctx, String name)
  {
    super(ctx);
    if (name.startsWith("#'")) {
      isQuoted = true;
      quotedName = name;
      // remove leading '#\'' and the two trailing characters
      this.name = name.substring(2, name.length() - 2);
    } else {
      isQuoted = false;
      // Unquoted names keep quotedName equal to name, so error messages can always use quotedName.
      quotedName = name;
      this.name = name;
    }
  }

  public String getName()
  {
    return name;
  }

  public String getQuotedName()
  {
    return quotedName;
  }

  public boolean isQuoted()
  {
    return isQuoted;
  }

  public String toString()
  {
    Location loc = getLocation();
    return String.format("[Id:%s@%d:%d-%d:%d]", name, loc.getStartRow(), loc.getStartCol(), loc.getEndRow(), loc.getEndCol());
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
