/*
 * Start and end positions of a node's source range. Jackson fills them through the setters when a
 * node's location is deserialized.
 */
package com.weldero.oscript.compiler.ast;

public class LocationRangeNode extends AbstractParseTreeNode{
        private LocationNode start;
        private LocationNode end;
        
        public LocationNode getStart() {
                return start;
        }
        public void setStart(LocationNode loc) {
                this.start = loc;
        }

        public LocationNode getEnd() {
                return end;
        }
        public void setEnd(LocationNode loc) {
                this.end = loc;
        }

}
