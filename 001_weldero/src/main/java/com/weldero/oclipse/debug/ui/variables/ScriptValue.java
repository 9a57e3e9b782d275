/*
 * Marks a script value; ObjRefValue lists children holding one after plain values.
 */
package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.debug.OScriptDebugTarget;

final class ScriptValue extends OScriptValue {

	public ScriptValue(OScriptDebugTarget target, long kosValuePtr) {
		super(target, kosValuePtr);
	}
}
