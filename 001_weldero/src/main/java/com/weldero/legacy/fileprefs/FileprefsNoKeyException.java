package com.weldero.legacy.fileprefs;

/**
 * An exception to be thrown when the InI file Key cannot be found
 *
 * @deprecated This is for backwards compatibility only.
 */
@Deprecated
public class FileprefsNoKeyException extends RuntimeException {
	/**
	 * Extends RuntimeException, so it can be thrown without being declared or caught.
	 */
	public static final String kResourceKey = "FileprefsNoKeyException";
	public FileprefsNoKeyException() {
		super("Ini file key not found");
	}
	public FileprefsNoKeyException(String message) {
		super(message);
	}
}
