package com.weldero.oscript.export.values;

import com.weldero.oclipse.model.oscript.IOScriptValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders an Xlate value as [xlate name], taking the name from the X&lt;xlate name&gt; part of the value.
 */
public class ExportXlate extends ExportValue {
	public ExportXlate(IOScriptValue value) {
		super(value);
	}
	private static String extractXlateName(String value) {
		// Only the first X<...> is used, and the name must be non-empty without ">". Example:
		// X<Greeting> gives [Greeting]; no match is fatal.
		Pattern xlateExtractor = Pattern.compile("X<([^>]+)>");
		Matcher matcher = xlateExtractor.matcher(value);
		if(matcher.find()) {
			return matcher.group(1);
		}
		throw new Error("Unable to extract Xlate name from malformed feature value: " + value);
	}
	public String toString() {
		String value = this.value.getValueString();
		String xlateName = extractXlateName(value);
		String displayString =String.format("[%s]",xlateName);
		return displayString;
	}
}
