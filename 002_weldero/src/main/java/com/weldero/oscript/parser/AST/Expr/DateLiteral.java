/*
 * Parses a datetime literal once, at construction, into a Date, and reports a malformed literal as
 * the parser's own ParseException instead of the JDK one.
 */
package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;
import com.weldero.oscript.parser.ParseException;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.antlr.v4.runtime.ParserRuleContext;

public class DateLiteral extends ExprBase
{
  Date date;
  public DateLiteral(ParserRuleContext ctx, String datestring) throws ParseException
  {
    super(ctx);
    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    // Strict mode rejects out-of-range fields such as month 13 instead of rolling them over; the
    // text is read in the JVM default time zone.
    parser.setLenient(false);
    try {
      date = parser.parse(datestring);
    } catch(java.text.ParseException ex) {
      throw new ParseException(String.format("Could not parse \"%s\" as a datetime.", datestring));
    }
  }

  public Date getDate()
  {
    return date;
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
}
