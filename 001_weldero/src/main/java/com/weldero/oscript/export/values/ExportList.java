/*
 * Wraps an OScript list value by converting each child to an ExportValue, and renders them in
 * source order inside braces.
 */
package com.weldero.oscript.export.values;

import com.weldero.cside.util.StringUtils;
import com.weldero.oclipse.model.oscript.IOScriptValue;
import com.weldero.oclipse.model.oscript.IOScriptVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list of values and displays them in an OScript list.
 */
public class ExportList extends ExportValue {
	private List<ExportValue> values = new ArrayList<ExportValue>();
	public ExportList(IOScriptValue value) {
		super(value);
		List<IOScriptVariable> variables = value.getChildren();
		for(IOScriptVariable variable : variables) {
			IOScriptValue osValue = variable.getValue();
			// factory picks the wrapper by value type, so nested lists or assocs are converted
			// recursively when this list is built.
			this.values.add(ExportValue.factory(osValue));
		}
	}
	public String toString() {
		List<String> displayValues = new ArrayList<String>();
		for(ExportValue value : values) {
			displayValues.add(value.toString());
		}
		String listValues = StringUtils.join(displayValues, ", ");
		// For example, the children 1 and "x" render as "{ 1, 'x' }".
		String listDisplayString = String.format("{ %s }", listValues);
		return listDisplayString;
	}
}
