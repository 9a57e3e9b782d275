/*
 * Declares the logging operations HLogger implements, the level order used for filtering, and the
 * system property keys its constructor reads.
 */
package com.weldero.hlogger;

/**
 * Logger interface shared for logging within a single JVM.
 */
public interface IHLogger {

	/**
	 * Filters compare ordinals, so this order matters: a handler at INFO passes INFO, WARNING,
	 * ERROR and SEVERE and drops TRACE and DEBUG.
	 */
	public enum LogLevel{
		TRACE, DEBUG, INFO, WARNING, ERROR, SEVERE;	
	}
	/**
	 * Names the directory whose csidelogs folder holds the log file; setLogDir takes precedence
	 * over it.
	 */
	static final String LOGGERPROPERTY =	 "HLOGGERDIR";
	static final String CONSOLELOGLEVELPROPERTY = "CONSOLELOGLEVELPROPERTY";
	static final String FILELOGLEVELPROPERTY = "FILELOGLEVELPROPERTY";
	/**
	 * Read as a byte count, unlike setFileLimit, which takes megabytes.
	 */
	static final String FILELOGMAXSIZE  =   "FILELOGMAX";

	public void lograw(String pattern, Object ...values);

	//Flush the log
	public void flush();

	//Close the log
	public void close();

	/**
	 * stackframe selects the caller frame printed in the prefix; the overloads without it use 3.
	 */
	public void severe(  int stackframe, String pattern, Object ... values );
	public void severe(  String pattern, Object ... values );
	public void severe(  String pattern );
	public void error( Throwable e );
	public void error( int stackframe, String pattern, Object ... values );
	public void error( String pattern, Object ... values );
	public void error( String pattern);
	public void error( int stackframe, Throwable e);
	public void warn( int stackframe,  String pattern, Object ... values );
	public void warn( String pattern, Object ... values );
	public void warn( String pattern);
	public void info( int stackframe,  String pattern, Object ... values );
	public void info( String pattern, Object ... values );
	public void info( String pattern);
	public void trace( int stackframe,  String pattern, Object ... values );
	public void trace( String pattern, Object ... values );
	public void trace( String pattern);
	public void debug(  int stackframe, String pattern, Object ... values );
	public void debug(  String pattern, Object ... values );
	public void debug(  String pattern);
	public void debug(  Throwable e);
	//whether trace output is enabled, so callers can skip building expensive messages
	public boolean willTrace();
}
