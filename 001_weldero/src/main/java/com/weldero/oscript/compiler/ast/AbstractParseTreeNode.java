/*
 * Base class for every node that Jackson builds from the VM's JSON parse tree. Each node carries a
 * name and an optional location range, and JSON properties that have no matching setter are
 * collected in unmatchedFields instead of making deserialization fail.
 */
package com.weldero.oscript.compiler.ast;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractParseTreeNode {
	public String nodeName;
        private LocationRangeNode location;
	Map<String, Object> unmatchedFields = new HashMap<String, Object>();
	public AbstractParseTreeNode(String name){
		this.nodeName = name;
	}
	public AbstractParseTreeNode(){
		this(null);
	}

        public LocationRangeNode getLocation() {
                return location;
        }
        public void setLocation(LocationRangeNode location){
                this.location=location;
        }
        
	/**
	 * Returns the live map, so a caller's changes show up in the node.
	 */
	public Map<String, Object> getUnmatchedFields(){
		return unmatchedFields;
	}
	@JsonAnySetter
	public void handleUnknown(String key, Object value) {
       unmatchedFields.put(key, value);
   }

}
