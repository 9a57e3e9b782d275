/*
 * Parse tree node that adds nothing beyond the base node's fields.
 */
package com.weldero.oscript.compiler.ast;

public class ValueNode extends AbstractParseTreeNode {

}
