package com.weldero.oscript.parser;

/**
 * Receives parser diagnostics at three severities. Each message is paired with the Location it
 * refers to.
 */
public interface ILogger {
	/**
	 * Log informational message.
	 * 
	 * @param location
	 *            - line that message should refer to
	 * @param message
	 *            - informational message
	 */
	public void info(Location location, String message);

	/**
	 * Log a warning.
	 * 
	 * @param location
	 *            - line that warning should refer to
	 * @param message
	 *            - the warning message
	 */
	public void warn(Location location, String message);

	/**
	 * Log an error
	 * 
	 * @param location
	 *            - line that error should refer to
	 * @param message
	 *            - the error message
	 */
	public void error(Location location, String message);
}
