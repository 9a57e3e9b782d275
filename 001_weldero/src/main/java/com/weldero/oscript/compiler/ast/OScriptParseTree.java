/*
 * Root of the tree that the parser maps from JSON. Because of the getPackage and setPackage names,
 * Jackson binds a JSON property named package to packageName.
 */
package com.weldero.oscript.compiler.ast;

/**
 * Container class for the objectNode and package name.
 *
 */
public class OScriptParseTree extends AbstractParseTreeNode {
  private ObjectNode object;
  private String packageName;
  
  public ObjectNode getObject() {
    return object;
  }
  public void setObject(ObjectNode object) {
    this.object = object;
  }

  public String getPackage() {
    return packageName;
  }
  public void setPackage(String packageName) {
    this.packageName = packageName;
  }

}
