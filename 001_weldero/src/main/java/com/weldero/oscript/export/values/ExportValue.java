/*
 * Wraps an OScript value for export, and supplies the factory that picks the subclass that renders
 * each value type as OScript source text.
 */
package com.weldero.oscript.export.values;

import com.weldero.oclipse.model.oscript.IOScriptValue;
import com.weldero.oclipse.model.oscript.ValueType;

/**
 * This class wraps around IOScriptValue with functionality needed to export object models.
 */
public class ExportValue {
	protected IOScriptValue value;
	protected ValueType type;
	
	public static ExportValue factory(IOScriptValue value) {
		switch(value.getValueType()) {
			case BOOLEAN:
				return new ExportBoolean(value);
			case DATE:
				return new ExportDate(value);
			case INTEGER:
			case REAL:
				// Integers and reals need no special syntax, so the base class prints the value's
				// own toString.
				return new ExportValue(value);
			case LIST:
				return new ExportList(value);
			case OBJREF:
				return new ExportObjRef(value);
			case STRING:
				return new ExportString(value);
			case XLATE:
				return new ExportXlate(value);
			case ASSOC:
				return new ExportAssoc(value);
			case UNDEFINED:
			// Any type not listed here is exported as Undefined rather than causing an error.
			default:
				return new ExportUndefined(value);
		}
	}
	
	public ExportValue(IOScriptValue value) {
		this.type = value.getValueType();
		this.value = value;
	}
	
	public String getValueString() {
		return value.getValueString();
	}
	
	public boolean isDefault() {
		// The value type decides whether the raw value string is its default. Type-specific
		// formatting is not involved.
		return this.type.isDefaultValue(value.getValueString());
	}
	
	public String toString() {
		return value.toString();
	}
}
