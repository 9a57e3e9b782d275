/*
 * Provides one process-wide logger that formats each message with a timestamp, level and caller
 * location, then sends it to a console handler on System.out and, when the file opens, to an
 * appending file handler under a csidelogs folder. The first getLogger call runs the private
 * constructor, which reads the directory, levels and size limit from setLogDir or from system
 * properties, so these must be set before it. Static fields hold all state. Each write first
 * checks the file size and empties the file once the limit is reached.
 */
package com.weldero.hlogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * HLogger is a java-based logger with customized output and easy configuration.
 * It is a static class that returns a static global IHLogger object shared by the entire JVM.
 * OPTIONS:
 * 1. The log file, by default, is set to HLOGGERDIR/csidelogs/cside.log. Use the HLOGGERDIR
 * system property to set it; without it the current directory is used.
 * 2. To use a customized file location, setLogDir should be called by the main entry
 * before the logger is created, in case the location has to be programmed into the application.
 * 3. Via the Property HLOGGERDIR.
 * Property can be set by command line options such as -DHLOGGERDIR=$HL_OUTPUT/$(JVM_TYPE).3
 * 4. Console and file log levels can be changed via setConsoleLogLevel and setFileLogLevel.
 * 5. Use either the fullname or classname.
 */
public class HLogger implements IHLogger {

	
	static private boolean useFullNames = true;
	static private IHLogger hlog = null;
	static private String logdir=null;
	private static ArrayList<HLoggerHandler> hps = null;
	/**
	 * Lowest level over all handlers, recomputed whenever a handler level changes; log returns
	 * before doing any formatting for anything below it.
	 */
	private static LogLevel dl = LogLevel.WARNING; 
	private static LogLevel consoleLogLevel = LogLevel.INFO;
	private static HLoggerHandler consoleHandler = null;
	private static LogLevel fileLogLevel = LogLevel.DEBUG;
	private static HLoggerHandler fileHandler = null;
	private static File logfile = null; //log file

	/**
	 * Byte count at which checkLogFile empties the file: 200 * 1024 * 1024 = 209715200.
	 */
	private static long	MaxFileSize = 200*1024*1024;	//default is 200MB 
	/**
	 * Every call after the first returns the same object, whose handlers and file were fixed by
	 * that first call.
	 */
	public static IHLogger getLogger(){
		if (hlog == null)
			hlog = new HLogger();
		return hlog;
	}

	public static void setUseFullClassName(boolean bset){
		useFullNames = bset;
	}

	//must be called before the logger is created to take effect
	public synchronized static void setLogDir( final String dir ){ 
		// A null dir, or a call after getLogger has built the instance, only prints a notice and
		// leaves logdir as it was.
		if ( dir == null ) {
			System.out.println("oh Can not set log dir to null !");
			return;
		}
		if ( hlog != null ){
			System.out.println("Logger already created, changes have no effect !");
			return ; 	
		}
		System.out.println("logdir is set to "+dir);
		logdir = dir;
	}


	
	private HLogger(){ //private constructor for singleton 
		hps = new ArrayList<HLoggerHandler> ();
		// The property must spell a constant exactly, such as DEBUG; other text makes Enum.valueOf
		// throw IllegalArgumentException and construction fails.
		String level = System.getProperty(IHLogger.CONSOLELOGLEVELPROPERTY);
		hps.add( consoleHandler=new HLoggerHandler(System.out, level!=null?Enum.valueOf(LogLevel.class, level):consoleLogLevel ) ); //default is system output stream
		// setLogDir wins over the HLOGGERDIR property; with neither, the working directory is
		// used.
		String dir = logdir !=null ? logdir : System.getProperty( IHLogger.LOGGERPROPERTY );
		if (dir!=null) { //log dir or property is set
			dir = new File(dir).getAbsolutePath();
			System.out.println("The logdir is set to "+dir );	
		} else{
			dir = new File(".").getAbsolutePath();
			System.out.println("HLOGGERDIR is undefined use current directory"+dir );
		}
		logfile = getLogFile(dir+File.separator+"csidelogs");
		if ( logfile == null ){
			System.out.println("failed to created logfile!!!!!");
		} else
			try { 
				System.out.println(logfile.getAbsolutePath());
				level = System.getProperty(IHLogger.FILELOGLEVELPROPERTY);
				// Append mode keeps earlier output; if opening fails, only the console handler
				// remains.
				hps.add( fileHandler=new HLoggerHandler( new FileOutputStream(logfile, true), level!=null?Enum.valueOf(LogLevel.class, level):fileLogLevel ) );
			} catch (IOException e) {
				e.printStackTrace(System.out);
			}
		String maxsize = System.getProperty(IHLogger.FILELOGMAXSIZE);
		if ( maxsize != null ){
			// Taken as bytes, not megabytes; non-numeric text makes parseLong throw
			// NumberFormatException.
			MaxFileSize = Long.parseLong(maxsize);
			System.out.println("maximum allowed size for vm logs is "+MaxFileSize+" Bytes");
		}
		// Must come after the handlers are added, since the minimum is taken over hps.
		dl = getDebugLevel();
	}
	
	/**
	 * Returns the most verbose handler level by ordinal, e.g. console INFO with file DEBUG gives
	 * DEBUG; a null or empty handler list falls back to WARNING.
	 */
	private static LogLevel getDebugLevel(){
		LogLevel min = LogLevel.SEVERE;
		if (hps != null && hps.size() > 0 ){
			for (HLoggerHandler hl : hps ){
				if (hl.getLogLevel().ordinal() < min.ordinal() )
					min = hl.getLogLevel();
			}
			return min;
		}else
			return LogLevel.WARNING;
	}
	
	/**
	 * Once the file reaches MaxFileSize, closes the file handler, reopens the same path with
	 * append false, which empties it, and writes a WARNING marker. It returns false only when no
	 * log file is set, and callers ignore the result.
	 */
	private boolean checkLogFile(){
		if (logfile==null){
			System.out.println("null log file");
			return false;
		}
		if ( logfile.exists() && logfile.isFile() && fileHandler!=null ){
			if ( logfile.length() >= MaxFileSize ){
				try {
					fileHandler.close();
					fileHandler.reStream( new FileOutputStream(logfile, false  ) );
					fileHandler.out(LogLevel.WARNING, "----------------Truncating the log file--------%n", null);
				} catch (IOException e){ e.printStackTrace(); }
			} 
		}
		return true;
	}
	
	public static long getFileLimit(){
		return MaxFileSize;
	}
	
	/**
	 * Takes megabytes: 5 gives 5 * 1024 * 1024 = 5242880 bytes, computed in long arithmetic.
	 */
	public static void setFileLimit(long sizeInMB){
		MaxFileSize = sizeInMB*1024*1024	;
	}
	
	/**
	 * The finished prefix, which ends with the pattern and a newline, goes to each handler as the
	 * format string for args, and each handler then applies its own level. Synchronized so that
	 * lines from different threads do not interleave.
	 */
	private synchronized void log( LogLevel level, long millis, int stackFrame, String pattern, Object... args ){
		if (level.ordinal() < dl.ordinal()) return;
		Date date = new Date(millis);
		StringBuffer prefix=new StringBuffer();
		prefix.append(String.format("%1$tb %1$td %1$tH:%1$tM:%1$tS,%1$tL  ", date));
		prefix.append(level);
		prefix.append(": ");
		// Counted from the top of the current stack, where getStackTrace itself usually sits
		// first, then log, then the public level method, so index 3 is its caller; 0 or an index
		// past the end omits the location.
		StackTraceElement[] st=Thread.currentThread().getStackTrace();
		if ( 0 < stackFrame && stackFrame < st.length ){
			prefix.append(String.format("%s(%s:%d) ", getClassName(st[stackFrame].getClassName()), st[stackFrame].getMethodName(), st[stackFrame].getLineNumber()));
		}
		prefix.append(pattern);
		prefix.append("\n");
		checkLogFile();
		for ( HLoggerHandler ps : hps )
			ps.out(level, prefix.toString(), args);
	}

	@Override
	public synchronized void lograw( String pattern, Object... args ){
		checkLogFile();
		for ( HLoggerHandler ps : hps )
			ps.out(ps.getLogLevel(), pattern, args);
	}
	
	@Override
	public void flush() {
		for ( HLoggerHandler ps : hps ){
			ps.flush();
		}		
	}

	/**
	 * Leaves the System.out handler open, so the console keeps working after close.
	 */
	@Override
	public void close() {
		for ( HLoggerHandler ps : hps ){
			if (ps.isStandardOut()){
			} else {
				ps.close();
			}
		}		
	}

	@Override
	public void severe( String pattern, Object... args) {
		log( LogLevel.SEVERE, System.currentTimeMillis(), 3, pattern, args);
	}

	@Override
	public void severe( String pattern ) {
		log( LogLevel.SEVERE, System.currentTimeMillis(), 3, pattern, null);		
	}

	@Override
	public void severe( int stackframe, String pattern, Object... args ) {
		log( LogLevel.SEVERE, System.currentTimeMillis(), stackframe, pattern, args);
	}

	@Override
	public void error( Throwable e ) {
		// The throwable text becomes the format pattern itself and is formatted with no arguments.
		log( LogLevel.ERROR, System.currentTimeMillis(), 3, HLoggerUtils.ThrowableToString(e), null);
	}

	@Override
	public void error( int stackframe, Throwable e ) {
		log( LogLevel.ERROR, System.currentTimeMillis(), stackframe, HLoggerUtils.ThrowableToString(e), null);
	}

	@Override
	public void error( String pattern, Object... args ) {
		log( LogLevel.ERROR, System.currentTimeMillis(), 3, pattern, args);
	}

	@Override
	public void error( int stackframe, String pattern, Object... args ) {
		log( LogLevel.ERROR, System.currentTimeMillis(), stackframe, pattern, args);
	}

	@Override
	public void error( String pattern ) {
		log( LogLevel.ERROR, System.currentTimeMillis(), 3, pattern, null);		
	}

	@Override
	public void warn( String pattern, Object... args) {
		log( LogLevel.WARNING, System.currentTimeMillis(), 3, pattern, args);		
	}
	@Override
	public void warn( String pattern ) {
		log( LogLevel.WARNING, System.currentTimeMillis(), 3, pattern, null);		
	}
	@Override
	public void warn( int stackframe, String pattern, Object... args ) {
		log( LogLevel.WARNING, System.currentTimeMillis(), stackframe, pattern, args);		
	}

	@Override
	public void info( String pattern, Object... args ){
		log( LogLevel.INFO, System.currentTimeMillis(), 3, pattern, args);		
	}	
	@Override
	public void info( String pattern ) {
		log( LogLevel.INFO, System.currentTimeMillis(), 3, pattern, null);		
	}
	
	@Override
	public void info( int stackframe, String pattern, Object... args ) {
		log( LogLevel.INFO, System.currentTimeMillis(), stackframe, pattern, args);		
	}

	@Override
	public void trace( String pattern, Object... args ) {
		log( LogLevel.TRACE, System.currentTimeMillis(), 3, pattern, args);		
	}
	@Override
	public void trace( String pattern ) {
		log( LogLevel.TRACE, System.currentTimeMillis(), 3, pattern, null);		
	}
	@Override
	public void trace( int stackframe, String pattern, Object... args ) {
		log( LogLevel.TRACE, System.currentTimeMillis(), stackframe, pattern, args);		
	}

	@Override
	public void debug( String pattern, Object... args ) {
		log( LogLevel.DEBUG, System.currentTimeMillis(), 3, pattern, args);		
	}
	@Override
	public void debug( String pattern ) {
		log( LogLevel.DEBUG, System.currentTimeMillis(), 3, pattern, null);		
	}
	@Override
	public void debug( int stackframe, String pattern, Object... args ) {
		log( LogLevel.DEBUG, System.currentTimeMillis(), stackframe, pattern, args);		
	}
	
	@Override
	public void debug( Throwable e ){
		log( LogLevel.DEBUG, System.currentTimeMillis(), 3, HLoggerUtils.ThrowableToString(e), null);		
	}
	

	/**
	 * Creates the directory and any missing parents, then returns a File for cside.log inside it
	 * without creating that file.
	 */
	public static File getLogFile(String dir){
		File file = new File(dir);
		file.mkdirs();
		File logfile = new File(file ,"cside.log");
		return logfile;
	}
	
	/**
	 * With full names off, com.weldero.hlogger.HLogger becomes HLogger; a name without a dot comes
	 * back unchanged.
	 */
	public static String getClassName(String fullyname){
		if (useFullNames) return fullyname;
		int index = fullyname.lastIndexOf(".");
		if ( index < 0 ) return fullyname;
		return fullyname.substring(index+1);
	}
	
	/**
	 * Before the logger exists, this only stores the default and returns true, and a
	 * CONSOLELOGLEVELPROPERTY value still overrides it at construction. After that, it updates the
	 * handler and recomputes dl, which can widen or narrow what log lets through.
	 */
	public static boolean setConsoleLogLevel(LogLevel l){
		consoleLogLevel = l;
		if (null == consoleHandler) return true;
		boolean result = consoleHandler.setLevel(l);
		dl=getDebugLevel();
		return result;
	}
	
	public static LogLevel getConsoleLogLevel(){
		return consoleLogLevel;
	}

	/**
	 * When the file could not be opened, fileHandler is null, so this only stores the value.
	 */
	public static boolean setFileLogLevel(LogLevel l){
		fileLogLevel = l;
		if (null == fileHandler) return true;
		boolean result = fileHandler.setLevel(l);
		dl=getDebugLevel();
		return result;
	}
	
	public static LogLevel getFileLogLevel(){
		return fileLogLevel;
	}
	
	@Override
	protected void finalize() throws Throwable { 
		super.finalize(); close();
	} 

	/**
	 * Recomputes the minimum rather than reading dl; true only when some handler is at TRACE, the
	 * lowest ordinal.
	 */
	@Override
	public boolean willTrace() {
		LogLevel current = getDebugLevel();
		if ( current.ordinal() <= LogLevel.TRACE.ordinal() )
			return true;
		else
			return false;
	}
}
