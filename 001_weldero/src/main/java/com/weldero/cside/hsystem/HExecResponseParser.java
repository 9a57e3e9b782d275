package com.weldero.cside.hsystem;

import com.weldero.hlogger.HLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Some times I needed to have context to parse un-structured response output from processes
 * this class will try to locate deterministic pattern and tries to read them.
 */
public class HExecResponseParser {
	
	/**
	 * Digit runs may be empty, so "v.." also matches.
	 */
	private static final String perlVerRegex="v\\d*\\.\\d*\\.\\d*";
	private static final Pattern perlVerPattern = Pattern.compile(perlVerRegex);
	
	/**
	 * Returns the first match, e.g. "v5.10.0", or null when there is none. Later matches are only
	 * counted for the warning.
	 */
	public static String getPerlVersion (String buffer) {
		String result = null;
		Matcher matcher = perlVerPattern.matcher(buffer);
		int count=0;
		while (matcher.find()) {
			/*Limiting to the first match
			 * the remaining matches are only counted to report them
			 * the match should exists `This is perl 5, version 10, subversion 0 (v5.10.0 built for MSWin32-x64-multi-thread)`
			 */
			count++;
			if (count == 1)
				result = buffer.substring(matcher.start(), matcher.end());
		}
		if (count > 1)
			HLogger.getLogger().warn("Warning Total count found %d\n",count);
		return result;
		
	}

}
