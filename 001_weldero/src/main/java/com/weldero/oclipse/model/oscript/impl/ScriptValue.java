/*
 * A script value whose display text is always the literal "script", never the script contents.
 */
package com.weldero.oclipse.model.oscript.impl;

/**
 * Encapsulation of a script value.
 * 
 */
public final class ScriptValue extends OScriptValue {

	public ScriptValue(OScriptServer server, long kosValuePtr) {
		super(server, kosValuePtr);
	}

	@Override
	public String toString() {
		return "script";
	}
}
