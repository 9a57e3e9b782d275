package com.weldero.legacy.fileprefs;

/**
 * Constants for the Fileprefs class.
 *
 * @deprecated This is for backwards compatibility only.
 */
@Deprecated
public class PrefsConstant {
	// path stuff
	public static final String CONVERT_SEPARATORS	= "\\/:";									   // path separators to convert

	// prefs stuff
	public static final String GENERAL_SECTION 		= "general";								   // the general section
	/**
	 * Until this key exists in the general section, every no-argument getInstance call rereads the
	 * file.
	 */
	public static final String CONNECTION_KEY		= "dftconnection";							   // key of the default connection
}
