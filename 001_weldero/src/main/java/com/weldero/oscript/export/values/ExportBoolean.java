package com.weldero.oscript.export.values;

import com.weldero.oclipse.model.oscript.IOScriptValue;

/**
 * Represents a boolean value, which is exported in upper-case.
 */
public class ExportBoolean extends ExportValue {
	public ExportBoolean(IOScriptValue value) {
		super(value);
	}
	public String toString() {
		// Example: a value printing as true is exported as TRUE.
		return value.toString().toUpperCase();
	}
}
