package com.weldero.oscript.export.values;

import com.weldero.oclipse.model.oscript.IOScriptValue;

/**
 * Represents a string value.  In OScript source code, the string value is wrapped
 * in quotes, and single quotes need to be doubled to escape them. Multi-line strings
 * are wrapped in backquotes instead, with backquotes doubled.
 */
public class ExportString extends ExportValue {
	public ExportString(IOScriptValue value) {
		super(value);
	}
	public String toString() {
		String displayString = value.toString();
		// Only "\n" selects backquotes. Example: it's becomes 'it''s'.
		if(displayString.contains("\n")) {
			displayString = displayString.replaceAll("`", "``");
			displayString = String.format("`%s`", displayString);
		} else {
			displayString = displayString.replaceAll("\'", "\'\'");
			displayString = String.format("\'%s\'", displayString);
		}
		return displayString;
	}
}
