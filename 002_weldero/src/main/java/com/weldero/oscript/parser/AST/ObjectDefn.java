package com.weldero.oscript.parser.AST;

import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.ASTVisitor;
import com.weldero.oscript.parser.Location;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/*
 * Represents a definitionn of an object.
 * The fields of this class are managed by the AST builder as it
 * advances through the parser contexts.
 */
public class ObjectDefn extends ASTBase
{
  /* The package that contains this object */
  private String packageName;
  /**
   * The constructor does not set this, so it stays null until setPackageLocation is called.
   */
  private Location packageLocation;
  /* The unqualified name of the object, without package */
  private Id name;

  /* Parent type, if separately declared */
  private String parent;

  /* Object modifier */
  private String modifier;

  /* Features (fields and methods) */
  private List<Feature> features = new ArrayList<Feature>();

  /* This is the globally unique name of the object. It's built from the
   * package name and the current object name by simply concatenating them with
   * '::'.*/
  private String fullyQualifiedName;

  public ObjectDefn(ParserRuleContext ctx,
      String packageName,
      Id objectName,
      String parentName,
      String modifier)
  {
    super(ctx);
    this.packageName = packageName;
    this.modifier = modifier;
    this.name = objectName;
    this.parent = parentName;
    // This is computed once from the constructor arguments: package "a" with name "B" gives
    // "a::B". Because getName() strips quote delimiters, #'B'# also contributes "B". A null
    // packageName gives "null::B".
    fullyQualifiedName = packageName + "::" + name.getName();
  }

  /**
   * Features keep insertion order, and a duplicate name is not rejected here.
   */
  public void addFeature(Feature feat)
  {
    features.add(feat);
  }

  public List<Feature> getFeatures()
  {
    return features;
  }

  public String getFullyQualifiedName()
  {
    return fullyQualifiedName;
  }

  public String getModifier()
  {
    return modifier;
  }

  public Id getName()
  {
    return name;
  }

  public Location getPackageLocation()
  {
    return packageLocation;
  }

  public String getPackageName()
  {
    return packageName;
  }

  /**
   * This returns the parent type's name as a string, which is unrelated to the AST link returned
   * by ASTBase.getParent.
   */
  public String getParentObject()
  {
    return parent;
  }

  public void setPackageLocation(Location loc)
  {
    packageLocation = loc;
  }

  @Override
  public void accept(ASTVisitor visitor)
  {
    visitor.visit(this);
  }

  public String toString()
  {
    return String.format("[ObjectDefn:%s@%s]", fullyQualifiedName, getLocation());
  }
}
