package com.weldero.oscript.export.values;

import com.weldero.oclipse.model.oscript.IOScriptValue;

/**
 * The exported value for an OScript value of undefined.
 */
public class ExportUndefined extends ExportValue{
	public ExportUndefined(IOScriptValue value) {
		super(value);
	}
	public String toString() {
		// Always the literal Undefined, whatever the wrapped value; the factory also uses this for
		// unlisted types.
		return "Undefined";
	}
}
