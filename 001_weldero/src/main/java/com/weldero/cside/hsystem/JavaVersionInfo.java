/*
 * Turns the output of a java -version run, held in an ExecResponse, into a vendor and a three-part
 * version. getJavaVersion reads stdout, or stderr when stdout is blank, and takes the first dotted
 * triple it finds. It returns null when the response is null or nothing matches.
 */
package com.weldero.cside.hsystem;

import com.weldero.hlogger.HLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaVersionInfo {
	
	
	/**
	 * Quotes and spaces around the dots are optional, so version "1.8.0_292" yields groups 1, 8
	 * and 0.
	 */
	private static final String OPENJDK_REGEX="\"?(\\d+)\\s*\\.\\s*(\\d+)\\s*\\.\\s*(\\d+)\\s*\"?";
	private static final Pattern OPENJDK_PATTERN =  Pattern.compile(OPENJDK_REGEX,Pattern.CASE_INSENSITIVE);
	
	private String vendor;
	private String major;
	private String minor;
	private String revision;
	
	
	public String getVendor() {
		return vendor;
	}

	public String getMajor() {
		return major;
	}

	public String getMinor() {
		return minor;
	}

	public String getRevision() {
		return revision;
	}

	public static JavaVersionInfo getJavaVersion(ExecResponse resp) {
		JavaVersionInfo version=null;
		if (resp ==null)
			return version;
		String buffer;
		if  ((buffer = resp.getStdOut().trim()).length() == 0)
			buffer = resp.getStdErr().trim();
		Matcher match  = null;
		//If we get an OpenJDK version put the vendor .. else consider it JDK
		if ((match = OPENJDK_PATTERN.matcher(buffer)).find()) {
			version = new JavaVersionInfo();
			version.major=match.group(1);
			version.minor=match.group(2);
			version.revision=match.group(3);
			// Only a lowercase "openjdk" in the buffer sets that vendor; any other text, "OpenJDK"
			// included, gives "JDK".
			version.vendor = buffer.contains("openjdk")?"openjdk":"JDK";
		}
		else {
			HLogger.getLogger().error("can not find Java version, response buffer %s",resp);
			return null;
		}
		return version;
	}

	/**
	 * Private, so instances come only from getJavaVersion.
	 */
	private JavaVersionInfo () {	}
	
	@Override
	public String toString() {
		// Gives text such as "openjdk", a tab, then "11.0.2".
		return new StringBuffer()
		.append(vendor).append("\t")
		.append(major).append(".").append(minor).append(".").append(revision).toString();
		
	}
}
