package com.weldero.legacy.fileprefs;

/**
 * An exception to be thrown when the InI file section cannot be found
 *
 * @deprecated This is for backwards compatibility only.
 */
@Deprecated
public class FileprefsNoSectionException extends RuntimeException {
	/**
	 * Extends RuntimeException, so it can be thrown without being declared or caught.
	 */
	public static final String kResourceKey = "FileprefsNoSectionException";
	public FileprefsNoSectionException() {
		super("Ini file section not found");
	}
	public FileprefsNoSectionException(String message) {
		super(message);
	}
}
