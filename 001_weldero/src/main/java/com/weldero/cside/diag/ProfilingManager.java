package com.weldero.cside.diag;

import com.weldero.hlogger.HLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Simply profiles the execution of some parts of the plugin.
 * Profiling is controlled by the "enabled" private variable.
 * By default it is enabled.
 * 
 * Has public methods:
 * 
 *    isEnabled : true if profiling is enabled.
 *    profile : similar to a PrintStream method (e.g., printf) stores in profiler.log the
 *              profiled sequence.
 *
 */
public class ProfilingManager
{
	
	private static ProfilingManager instance = null;

	
	private String profileFile = null;
	private File pfile = null;
	private FileOutputStream profileStream = null;
	/**
	 * Nothing changes this flag, so profiling stays on.
	 */
	private boolean enabled =  true;
	
	
	private ProfilingManager()
	{
		String pluginDir = OscriptWorkspace.getWorkSpace().getPluginDir();
		File pDir = new File(pluginDir,"profiler");
		// The result is ignored. If the folders cannot be created, opening the stream below fails
		// and profiling is silently off.
		pDir.mkdirs(); //  Creates all the folders
		pfile = new File(pDir,"profiler.log");
		profileFile = pfile.getAbsolutePath();
		if ( pfile.isDirectory() )
		{
			// delete() removes only an empty directory. Otherwise the stream open below fails.
			pfile.delete();
			HLogger.getLogger().warn("A directory named %s exists !!  trying to delete it",pfile.getAbsolutePath());
		}
		
		HLogger.getLogger().debug("Start profiling at %s",profileFile);
		try
		{
			// Opens in append mode, so each session is added after earlier ones, marked by the
			// separator line.
			profileStream = new  FileOutputStream(profileFile,true);
			profile("-----------------------Start session----------------------- ");
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		
		
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	/**
	 * 
	 * @return single instance of the Manager.
	 */
	public synchronized static ProfilingManager getManager()
	{
		if ( instance == null )
		{
			instance = new ProfilingManager();
		}
		return instance;
	}
	
	


	
	/**
	 * Writes a profiled event, prefixed with the time and the caller.
	 *
	 * @param pattern format of the event
	 * @param args arguments of the format
	 */
	public synchronized void profile(String pattern, Object... args)
	{
		if ( !enabled ) return;
		
		// Stays null after a failed open or a failed truncation, and every later call then does
		// nothing.
		if (profileStream == null)
		{
			return;
		}
		
//		Check for log overflow
		if ( pfile.exists() && (pfile.length() > HLogger.getFileLimit()) )
		{
			try
			{
				profileStream.close();
				profileStream = new  FileOutputStream(profileFile,false);
				profileStream.write("------truncate profiling file-------\n".getBytes());
			}
			catch (IOException e)
			{
				e.printStackTrace();
				profileStream = null;
				return;
			}
		}
		
		
		Date date = new Date(System.currentTimeMillis());

		StringBuffer prefix = new StringBuffer();
		prefix.append(String.format("%1$tb %1$td %1$tH:%1$tM:%1$tS,%1$tL  ", date));
		prefix.append(": ");
		
		
		
		// Index 0 is getStackTrace, 1 is profile, and 2 is the caller whose class, method and line
		// are logged.
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		if ( st.length > 2 )
		{
			prefix.append( String.format("%s(%s:%d) ",HLogger.getClassName(st[2].getClassName()), st[2].getMethodName(), st[2].getLineNumber()));
		}
		prefix.append(pattern);
		prefix.append("\n");
		try
		{
			try
			{
				// The time and caller are placed in the format string too, then formatted together
				// with args.
				profileStream.write(String.format(prefix.toString(),args).getBytes());
			}
			catch (java.lang.IllegalArgumentException e)
			{
				// Only the raw pattern is written, without the time and caller prefix.
				profileStream.write((pattern).getBytes());
			}
			profileStream.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace(System.out);
		}

	}
	

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		close();	
	}
	
	/**
	 * Sets the stream to null after closing, so a second close, or a later profile call, does
	 * nothing.
	 */
	private void close()
	{

		if ( profileStream != null )
		{
			try
			{
				profileStream.close();
				profileStream = null;
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	

}
