/*
 * One object in the parse tree, holding its name, its features and a parent reference marked with
 * @JsonBackReference.
 */
package com.weldero.oscript.compiler.ast;

import com.fasterxml.jackson.annotation.JsonBackReference;

import java.util.ArrayList;
import java.util.List;

public class ObjectNode extends AbstractParseTreeNode {
  private String name;
  private List<FeatureNode> features;
  
  @JsonBackReference("parent")
  public OScriptParseTree parent;


  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  /**
   * When no list was ever set, each call returns a new empty list, so adding to that list does not
   * change the node.
   */
  public List<FeatureNode> getFeatures() {
    if (features == null)
      return new ArrayList<FeatureNode>();
    else
      return features;
  }
  public void setFeatures(List<FeatureNode> features) {
    this.features = features;
  }
  
  /**
   * Finds the feature by building a probe FeatureNode that has only the name set, and lets indexOf
   * compare it through FeatureNode's equals. Returns null if either the list or the name is null,
   * or if nothing matches.
   */
  public FeatureNode getFeatureByName(String featureName) {
    if (this.features != null && featureName != null) {
      FeatureNode other = new FeatureNode();
      other.setName(featureName);
      int index = this.features.indexOf(other);
      if (index!= -1)
        return this.features.get(index);
    } 
    return null;
  }
}
