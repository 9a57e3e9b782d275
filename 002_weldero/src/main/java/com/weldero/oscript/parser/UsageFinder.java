/*
 * Collects the expression nodes that refer to one declared variable, argument or feature, and
 * records whether each one is a write. findUses resolves the declaration and its upper-cased name,
 * then walks the declaration's parent. Id visits match plain names, while the "." operator forms
 * match features. The writing flag is raised around assignment targets and loop variables.
 * shadowDepth hides matches after a redeclaration of the same name until the enclosing body ends.
 * Results come back as a list, and isWrite looks up the writeable map, which is kept across calls.
 */
package com.weldero.oscript.parser;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.Assignment;
import com.weldero.oscript.parser.AST.Expr.BinaryOp;
import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.Expr.StringLiteral;
import com.weldero.oscript.parser.AST.Expr.UnaryOp;
import com.weldero.oscript.parser.AST.Feature;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.stmt.ForEach;
import com.weldero.oscript.parser.AST.stmt.StmtBase;
import com.weldero.oscript.parser.AST.stmt.StructuredFor;
import com.weldero.oscript.parser.AST.stmt.VarDecl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsageFinder extends ASTVisitor {
  private List<ExprBase> locations;
  private String searchFor;
  private boolean isFeature;
  private ASTBase decl;
  private boolean writing = false;
  private Map<ExprBase, Boolean> writeable = new HashMap<ExprBase, Boolean>();
  private int shadowDepth = 0;

  public UsageFinder() {
  }

  public List<ExprBase> findUses(ASTBase decl, String name) {

    // Callers may pass the name Id of a declaration; it is replaced by the declaring node itself.
    if(decl instanceof Id) {
      decl = decl.getParent();
    }

    this.decl = decl;

    // For arguments and features the searched name comes from the declaration, overriding the name
    // parameter. For a VarDecl the parameter chooses which declared pair is meant.
    if(decl instanceof Function.ArgDecl) {
      name = ((Function.ArgDecl)decl).getName().getName();
    }
    else if(decl instanceof Feature) {
      name = ((Feature) decl).getName().getName();
    }

    // Matching ignores case, so the name is upper-cased once here and compared against upper-cased
    // names.
    searchFor = name.toUpperCase();
    shadowDepth = 0;

    locations = new ArrayList<ExprBase>();
    // A null declaration, for example an Id without a parent, yields an empty list.
    if(decl == null)
      return locations;

    if(decl instanceof Feature) {
      isFeature = true;
    }
    else {
      isFeature = false;
    }

    // Starting at the parent means uses that are siblings of the declaration in the same scope are
    // also visited.
    decl.getParent().accept(this);

    // The declaring identifier is added last and always counted as a write, since the VarDecl
    // override never visits pair names.
    ExprBase baseDecl = getIdentifier(decl, name);
    if(baseDecl != null) {
      locations.add(baseDecl);
      writeable.put(baseDecl, true);
    }

    return locations;
  }

  public boolean isWrite(ExprBase use) {
    // Any expression this finder never recorded counts as a read.
    return writeable.containsKey(use) && writeable.get(use);
  }

  private ExprBase getIdentifier(ASTBase decl, String name) {
    if(decl instanceof Function.ArgDecl) {
      return ((Function.ArgDecl)decl).getName();
    }
    else if(decl instanceof Feature) {
      return ((Feature)decl).getName();
    }
    else if(decl instanceof VarDecl) {
      for(VarDecl.DeclPair pair : ((VarDecl)decl).getDecls()) {
        if(pair.getName().getName().toUpperCase().equals(searchFor)) {
          return pair.getName();
        }
      }
    }
    
    return null;
  }

  protected void visitBody(List<StmtBase> body) {
    // Depth is counted only while a shadow is active. A shadow set in body B gives depth 1. A
    // nested body raises it to 2 on entry and lowers it to 1 on exit, and leaving B drops it to 0,
    // which ends the shadow.
    if(shadowDepth > 0) {
      shadowDepth++;
    }
    super.visitBody(body);

    if(shadowDepth>0) {
      shadowDepth--;
    }
  }

  @Override
  public void visit(Id node) {
    if(shadowDepth>0) return;
    // Only start rows are compared, so an earlier use on the declaration's own row still counts.
    if(!isFeature && node.getName().toUpperCase().equals(searchFor) && node.getLocation().getStartRow() >= decl.getLocation().getStartRow()) {
      locations.add(node);
      writeable.put(node, writing);
    }
  }

  @Override
  public void visit(VarDecl node) {
    for(VarDecl.DeclPair decl : node.getDecls()) {
      if(decl.getName().getName().toUpperCase().equals(searchFor)) {
        // The searched declaration does not shadow itself. Because shadowing starts before the
        // value is visited, a shadowing declaration's own initializer is already hidden.
        if(node != this.decl && shadowDepth == 0) {
          shadowDepth = 1;
        }
      }
      if(decl.getValue() != null)
        decl.getValue().accept(this);
    }
  }

  @Override
  public void visit(UnaryOp node) {
    // Matches a feature referenced by the unary "." form with a string-literal name.
    if(isFeature && node.getOpName().equals(".") && node.getValue() instanceof StringLiteral && ((StringLiteral)node.getValue()).getValue().equalsIgnoreCase(searchFor)) {
      locations.add(node);
      writeable.put(node, writing);
    }

    super.visit(node);
  }

  @Override
  public void visit(BinaryOp node) {
    // Matches the this."name" form of a feature reference.
    if(isFeature && node.getOp().equals(".") && node.getLeft() instanceof Id && ((Id)node.getLeft()).getName().equalsIgnoreCase("this") &&
         node.getRight() instanceof StringLiteral && ((StringLiteral)node.getRight()).getValue().equalsIgnoreCase(searchFor)) {
      locations.add(node);
      writeable.put(node, writing);
    }

    // The writing flag stays raised through the entire left subtree until a nested visit lowers
    // it, then it is cleared for the right side.
    if(node.getOp().equals("="))
      writing = true;

    node.getLeft().accept(this);
    writing = false;
    node.getRight().accept(this);
  }

  @Override
  public void visit(Assignment node) {
    writing = true;
    node.getLValue().accept(this);
    writing = false;
    node.getRValue().accept(this);
  }

  @Override
  public void visit(ForEach node) {
    writing = true;
    node.getLoopVariable().accept(this);
    writing = false;
    node.getLoopOver().accept(this);
    visitBody(node.getBody());
  }

  @Override
  public void visit(StructuredFor node) {
    // Only the loop variable counts as written. The start, end and optional increment are all
    // visited as reads.
    writing = true;
    node.getLoopVariable().accept(this);
    writing = false;
    node.getLoopStart().accept(this);
    node.getLoopEnd().accept(this);

    if(node.getIncrement() != null) {
      node.getIncrement().accept(this);
    }

    visitBody(node.getBody());
  }
}
