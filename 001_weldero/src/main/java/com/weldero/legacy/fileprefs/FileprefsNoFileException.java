package com.weldero.legacy.fileprefs;

/**
 * An exception to be thrown when the InI file cannot be found
 *
 * @deprecated This is for backwards compatibility only.
 */
@Deprecated
public class FileprefsNoFileException extends RuntimeException {
	/**
	 * Extends RuntimeException, so it can be thrown without being declared or caught.
	 */
	public static final String kResourceKey = "FileprefsNoFileException";
	public FileprefsNoFileException() {
		super("Ini file not found or not loaded");
	}
	public FileprefsNoFileException(String message) {
		super(message);
	}
}
