/*
 * Regex validators for element names. Each method returns false on null and otherwise needs the
 * whole string to match its pattern, not just a substring.
 */
package com.weldero.oclipse.ui.util;

import java.util.regex.Pattern;

public class ElementNameRegExpUtil {
    /**
     * Letters only: "Core" passes, while "Core2" and "my_mod" fail.
     */
    public static final Pattern MODULE_NAME_PATTERN = Pattern.compile("[a-zA-Z]+");

    /**
     * A letter or underscore first, then word characters: "_space1" passes and "1space" fails. The
     * package segment pattern below is the same.
     */
    public static final Pattern OSPACE_NAME_PATTERN = Pattern.compile("[a-zA-Z_]\\w*");
    /**
     * One or more identifiers joined by "::": "a::b_c" passes, while "a::" and "a:b" fail.
     */
    public static final Pattern FULL_PACKAGE_NAME_PATTERN = Pattern.compile("[a-zA-Z_]\\w*(::[a-zA-Z_]\\w*)*");
    public static final Pattern PACKAGE_SEQMENT_NAME_PATTERN = Pattern.compile("[a-zA-Z_]\\w*");

    /**
     * Digits only, with no sign or dot. Leading zeros are allowed, so "010" passes.
     */
    public static final Pattern MODULE_VERSION_SEQMENT_PATTERN = Pattern.compile("\\d+");

    public static boolean isValidModuleName(String moduleName) {
	if (moduleName == null) {
	    return false;
	}

	return MODULE_NAME_PATTERN.matcher(moduleName).matches();
    }

    public static boolean isValidOSpaceName(String ospaceName) {
	if (ospaceName == null) {
	    return false;
	}

	return OSPACE_NAME_PATTERN.matcher(ospaceName).matches();
    }

    public static boolean isValidFullPackageName(String fullPackageName) {
	if (fullPackageName == null) {
	    return false;
	}

	return FULL_PACKAGE_NAME_PATTERN.matcher(fullPackageName).matches();
    }

    public static boolean isValidPackageSeqmentName(String packageSeqmentName) {
	if (packageSeqmentName == null) {
	    return false;
	}

	return PACKAGE_SEQMENT_NAME_PATTERN.matcher(packageSeqmentName).matches();
    }

    public static boolean isValidModuleVersionNumber(String verMajor, String verMinor, String verPatch) {
	if (verMajor == null || verMinor == null || verPatch == null) {
	    return false;
	}

	// All three segments must match. For example "1", "2", "" fails because \d+ needs at least one
	// digit.
	boolean matches = MODULE_VERSION_SEQMENT_PATTERN.matcher(verMajor).matches() && MODULE_VERSION_SEQMENT_PATTERN.matcher(verMinor).matches()
		&& MODULE_VERSION_SEQMENT_PATTERN.matcher(verPatch).matches();

	return matches;
    }
}
