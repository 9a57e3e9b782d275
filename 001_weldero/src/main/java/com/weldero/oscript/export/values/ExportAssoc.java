/*
 * Builds an export view of an OScript assoc by turning each key/value entry into ExportValue
 * wrappers, and renders them as assoc{ key: value, ... }.
 */
package com.weldero.oscript.export.values;

import com.weldero.cside.util.StringUtils;
import com.weldero.oclipse.model.oscript.IOScriptValue;
import com.weldero.oclipse.model.oscript.IOScriptVariable;
import com.weldero.oclipse.model.oscript.impl.AssocEntryVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportAssoc extends ExportValue {
	/**
	 * A HashMap gives no order, so the entries in the rendered text may not follow the order of
	 * the source children.
	 */
	private Map<ExportValue, ExportValue> values = new HashMap();
	public ExportAssoc(IOScriptValue value) {
		super(value);
		for (IOScriptVariable variable : value.getChildren()) {
			// Only AssocEntryVariable children become entries. Any other child is skipped.
			if(variable instanceof AssocEntryVariable) {
				AssocEntryVariable assocEntry = (AssocEntryVariable) variable;
				IOScriptVariable keyVariable = assocEntry.getKeyVariable();
				ExportValue keyValue = ExportValue.factory(keyVariable.getValue());
				// The key comes from the entry's key variable, and the entry variable's own value
				// is used as the mapped value.
				ExportValue valueValue = ExportValue.factory(variable.getValue());
				values.put(keyValue, valueValue);
			}
		}
	}
	public String toString() {
		List<String> displayValues = new ArrayList<String>();
		for(ExportValue assocKey: values.keySet()) {
			ExportValue assocValue = values.get(assocKey);
			// Each side uses its wrapper's toString, so a string key "a" mapped to 1 renders as
			// "'a': 1".
			String assocPair = String.format("%s: %s", assocKey, assocValue);
			displayValues.add(assocPair);
		}
		String assocValues = StringUtils.join(displayValues, ", ");
		String assocDisplayString = String.format("assoc{ %s }", assocValues);
		return assocDisplayString;
	}
}
