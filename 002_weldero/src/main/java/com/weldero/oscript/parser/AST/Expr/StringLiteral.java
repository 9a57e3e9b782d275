/*
 * Stores a string literal's text with its delimiters removed and doubled delimiters collapsed.
 */
package com.weldero.oscript.parser.AST.Expr;

import com.weldero.oscript.parser.ASTVisitor;

import org.antlr.v4.runtime.ParserRuleContext;

public class StringLiteral extends ExprBase
{
  private String value;
  
  public StringLiteral(ParserRuleContext ctx, String value)
  {
    super(ctx);
    // The value must be non-empty, because its first character decides the quoting.
    char oldStart = value.charAt(0);
    // Only text opening with ', " or ` is unquoted, so "a""b" becomes a"b; other text, such as a
    // member name passed in from BinaryOp, stays unchanged.
    if(oldStart == '\'' || oldStart == '"' || oldStart == '`') {
      value = value.substring(1, value.length()-1);
      switch(oldStart) {
        case '"':
          value = value.replace("\"\"", "\"");
          break;
        case '\'':
          value = value.replace("''", "'");
          break;
        case '`':
          value = value.replace("``", "`");
          break;
      }
    }
    this.value = value;
  }
  
  public boolean isConstant() 
  {
    return true;
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }
  
  public String getValue()
  {
    return value;
  }
}
