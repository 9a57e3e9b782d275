/*
 * Function type assembled step by step by a builder such as KOSTypeClass.addMethod: return type,
 * variadic flag and arguments in the order they were added.
 */
package com.weldero.oscript.tools.types;

import com.weldero.oscript.tools.TypeFactory;

import java.util.ArrayList;
import java.util.List;

public class KOSTypeFunction extends KOSType implements Callable {

	private String name;
	/**
	 * Stays Undefined until setReturnType is called, for example when a signature never matched.
	 */
	KOSType returnType = TypeFactory.Undefined();
	boolean variadic = false;

	public KOSTypeFunction(String name) {
		this.name = name;
	}
	
	private List<Argument> arguments = new ArrayList<Callable.Argument>();

	@Override
	public String getName() {
		return name;
	}

	@Override
	public KOSType getReturnType() {
		return returnType;
	}
	
	public void setReturnType(KOSType type) {
		returnType = type;
	}

	@Override
	public boolean isVariadic() {
		return variadic;
	}
	
	public void setVariadic(boolean variadic) {
		this.variadic = variadic;
	}
	
	public void addArgument(Argument arg) {
		arguments.add(arg);
	}

	@Override
	public List<Argument> getArguments() {
		// Returns the internal list itself, so changes made by callers alter this function's
		// argument list.
		return arguments;
	}

	@Override
	public boolean isCallable() {
		return true;
	}
}
