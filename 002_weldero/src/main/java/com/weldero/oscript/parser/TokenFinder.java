/*
 * Finds the innermost syntax node whose source span contains a given character offset. tokenAt
 * records the offset, clears any earlier result and starts the traversal at the root. Every visit
 * override checks its node's span, lets the inherited visit run first, and claims the node only if
 * nothing visited beneath it already matched. Nodes whose span misses the offset are skipped along
 * with everything under them. The fields seekOffset and target are shared by all visits of one
 * lookup, so one finder should run one lookup at a time.
 */
package com.weldero.oscript.parser;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.Assignment;
import com.weldero.oscript.parser.AST.Expr.AssocLiteral;
import com.weldero.oscript.parser.AST.Expr.BinaryOp;
import com.weldero.oscript.parser.AST.Expr.BooleanLiteral;
import com.weldero.oscript.parser.AST.Expr.Call;
import com.weldero.oscript.parser.AST.Expr.Conditional;
import com.weldero.oscript.parser.AST.Expr.DateLiteral;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.Expr.IndexElement;
import com.weldero.oscript.parser.AST.Expr.IndexRange;
import com.weldero.oscript.parser.AST.Expr.IntegerLiteral;
import com.weldero.oscript.parser.AST.Expr.ListLiteral;
import com.weldero.oscript.parser.AST.Expr.None;
import com.weldero.oscript.parser.AST.Expr.ObjectID;
import com.weldero.oscript.parser.AST.Expr.ObjectName;
import com.weldero.oscript.parser.AST.Expr.RealLiteral;
import com.weldero.oscript.parser.AST.Expr.StringLiteral;
import com.weldero.oscript.parser.AST.Expr.UnaryOp;
import com.weldero.oscript.parser.AST.Expr.XLate;
import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.AST.Script;
import com.weldero.oscript.parser.AST.stmt.Break;
import com.weldero.oscript.parser.AST.stmt.CForLoop;
import com.weldero.oscript.parser.AST.stmt.Continue;
import com.weldero.oscript.parser.AST.stmt.Expr;
import com.weldero.oscript.parser.AST.stmt.ForEach;
import com.weldero.oscript.parser.AST.stmt.Goto;
import com.weldero.oscript.parser.AST.stmt.If;
import com.weldero.oscript.parser.AST.stmt.Label;
import com.weldero.oscript.parser.AST.stmt.Repeat;
import com.weldero.oscript.parser.AST.stmt.Return;
import com.weldero.oscript.parser.AST.stmt.StmtBase;
import com.weldero.oscript.parser.AST.stmt.StructuredFor;
import com.weldero.oscript.parser.AST.stmt.Switch;
import com.weldero.oscript.parser.AST.stmt.VarDecl;
import com.weldero.oscript.parser.AST.stmt.While;

import java.util.List;

public class TokenFinder extends ASTVisitor {
  /**
   * The offset being searched for in the current lookup. tokenAt sets it and every visit override
   * reads it.
   */
  private int seekOffset;
  /**
   * Root node given at construction. When it is null, every lookup returns null.
   */
  private ASTBase ast;
  /**
   * The deepest matching node found so far. It stays null until some visit claims a node, and once
   * set no later visit replaces it.
   */
  private ASTBase target;

  public TokenFinder(ASTBase ast) {
    this.ast = ast;
  }

  /**
   * Returns null when there is no root or when no node's span holds the offset, for example an
   * offset past the end of the parsed text.
   */
  public ASTBase tokenAt(int charOffset) {
    seekOffset = charOffset;
    // Clearing the result is required because every claim is guarded by target == null; a stale
    // result from the previous lookup would block all new matches.
    this.target = null;
    if(this.ast != null)
      this.ast.accept(this);

    return this.target;
  }

  /**
   * Trace for an offset inside an identifier in a function in this object definition: this span
   * contains it, so the inherited visit runs and the Id claims target. On the way back out the
   * Function and the ObjectDefn both find target set and keep the Id.
   */
  @Override
  public void visit(ObjectDefn node) {
    // The containment test guards both the descent into children and the claim, so a subtree that
    // lies outside the offset costs only this single check.
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      // Claiming only after the inherited visit is what makes inner nodes win over their enclosing
      // nodes.
      if(target == null) {
        target = node;
      }
    }
  }

  /**
   * Statements outside the offset are filtered out before dispatch. Each statement's own visit
   * repeats the span check, so this filter only saves the call.
   */
  @Override
  protected void visitBody(List<StmtBase> body) {
    for(StmtBase stmt : body) {
      // The loop does not stop at the first match. A later statement whose span also contains the
      // offset is still visited, but it cannot claim anything because target is already set. Where
      // spans overlap, the first one visited wins.
      if(stmt.getLocation().contains(seekOffset))
        stmt.accept(this);
    }
  }

  @Override
  public void visit(FeatureDefinition node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  /**
   * A Script whose span contains the offset is returned itself only when no node under it matched,
   * such as an offset that falls between its statements.
   */
  @Override
  public void visit(Script node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(Function node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  /**
   * If the offset lies inside the assignment but in no child's span, such as a gap between the
   * target and the value, the Assignment itself is the result.
   */
  @Override
  public void visit(Assignment node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(AssocLiteral node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(BinaryOp node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(BooleanLiteral node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(Call node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(Conditional node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(DateLiteral node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  /**
   * An identifier is claimed here only when nothing visited under it matched first.
   */
  @Override
  public void visit(Id node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(IndexElement node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(IndexRange node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(IntegerLiteral node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(ListLiteral node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(None node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(ObjectID node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(ObjectName node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(RealLiteral node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(StringLiteral node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(UnaryOp node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(XLate node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }


  /**
   * A declaration statement reached through visitBody has already passed the same span check once.
   * Checking again here covers declarations reached by other paths.
   */
  @Override
  public void visit(VarDecl node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(Break node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(CForLoop node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(Continue node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  /**
   * An Expr statement and the expression it wraps can both contain the offset. The wrapped
   * expression wins whenever its visit claims first.
   */
  @Override
  public void visit(Expr node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(ForEach node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(Goto node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(If node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(Label node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(Repeat node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(Return node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(StructuredFor node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  @Override
  public void visit(Switch node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }

  /**
   * Compound statements such as loops and branches return themselves only when the offset falls in
   * none of the parts visited beneath them.
   */
  @Override
  public void visit(While node) {
    if(node.getLocation().contains(seekOffset)) {
      super.visit(node);
      if(target == null) {
        target = node;
      }
    }
  }
}
