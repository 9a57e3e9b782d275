/*
 * Turns a parsed object definition into a type model held in the KOSTypeGenericObject passed to
 * the constructor. Each feature definition becomes an attribute with its declared type name, and
 * each script or function becomes a method with a signature string. Signatures take the form
 * ReturnType(ArgType,...), with "Dynamic" for any missing type and square brackets around
 * arguments that have a default value.
 */
package com.weldero.oscript.parser.utils;

import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.Script;
import com.weldero.oscript.parser.ASTVisitor;
import com.weldero.oscript.tools.types.KOSTypeGenericObject;

/**
 * A quick and dirty ASTVisitor to create a model for an object; used
 * 	when creating an object from a model
 */
public class ObjectDefnBuilder extends ASTVisitor {
	
	private KOSTypeGenericObject obj;
	
	public ObjectDefnBuilder(KOSTypeGenericObject obj) {
		this.obj = obj;
	}

	@Override
	public void visit(FeatureDefinition node) {
		obj.addAttribute(node.getName().getName(), node.getType().getName());
	}

	@Override
	public void visit(Script node) {
		String sig;
		// A script's signature comes only from its first function; a null or empty function list
		// gives "Dynamic()".
		if( node.getFunctions() != null && node.getFunctions().size() > 0)
		{
			Function func = node.getFunctions().get(0);
			sig = (func.getType() != null ? func.getType().getName() : "Dynamic") + "(";
			boolean first = true;
			for( Function.ArgDecl arg : func.getArguments() )
			{
				if( ! first )
					sig += ",";
				first = false;
				// For example, an Integer function with arguments (String s, Integer n = 0) yields
				// "Integer(String,[Integer])".
				boolean optional = arg.getDefaultValue() != null;
				String typeName = arg.getType() != null ? arg.getType().getName() : "Dynamic";
				sig += (optional ? "[" + typeName + "]" : typeName);
			}
			sig += ")";
		}
		else
		{
			sig = "Dynamic()";
		}
		obj.addMethod(node.getName().getName(), sig);
	}

	@Override
	public void visit(Function node) {
		String sig = (node.getType() != null ? node.getType().getName() : "Dynamic") + "(";
		boolean first = true;
		for( Function.ArgDecl arg : node.getArguments() )
		{
			if( ! first )
				sig += ",";
			first = false;
			boolean optional = arg.getDefaultValue() != null;
			String typeName = arg.getType() != null ? arg.getType().getName() : "Dynamic";
			sig += (optional ? "[" + typeName + "]" : typeName);
		}
		sig += ")";
		obj.addMethod(node.getName().getName(), sig);
	}

}
