package com.weldero.oscript.compiler.ast;

/**
 * One feature of the parsed object: its name, its type (e.g. "Script") and its value node. Two
 * features are equal when their names match ignoring case, which ObjectNode.getFeatureByName
 * relies on.
 */
public class FeatureNode extends AbstractParseTreeNode {
  private String name;
  private String type;
  private ValueNode value;

  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  public String getType() {
    return type;
  }
  public void setType(String type) {
    this.type = type;
  }
  public ValueNode getValue() {
    return value;
  }
  public void setValue(ValueNode value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof FeatureNode && name != null && name.equalsIgnoreCase(((FeatureNode) obj).name);
  }
  @Override
  public int hashCode() {
    return name == null ? 0 : name.toLowerCase().hashCode();
  }
}
