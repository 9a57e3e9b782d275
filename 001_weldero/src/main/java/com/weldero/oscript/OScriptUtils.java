package com.weldero.oscript;

import com.weldero.cside.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class OScriptUtils {
	
	/**
	 * Quotes inside s are not doubled here, so it's becomes 'it's', unlike
	 * KOSValueUtils.getKOSValue.
	 */
	public static String makeOScriptString(String s) {
		return String.format("'%s'", s);
	}

	
	/**
	 * Converts an OScript string (e.g. 'peacock') into an ordinary Java string (e.g. peacock).
	 * @param s OScript string
	 * @return Java string
	 */
	public static String convertOScriptString(String s) {
		// This strips at most one leading and one trailing quote, leaving doubled inner quotes as
		// they are: 'it''s' becomes it''s.
		return s.replaceAll("^'|'$", "");
	}


	public static String makeOScriptStringList(List<String> strings) {
		List<String> quotedStrings = new ArrayList<String>();
		for (String item : strings) {
			quotedStrings.add(makeOScriptString(item));
		}
		// For example, [a, b] becomes {'a','b'}.
		return String.format("{%s}", StringUtils.join(quotedStrings, ","));
	}

}
