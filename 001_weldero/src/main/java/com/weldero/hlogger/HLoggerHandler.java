/*
 * Wraps one output stream with its own level filter: out drops messages below that level, formats
 * the rest and flushes after each write, while close and reStream let the owner swap the stream,
 * as HLogger's file truncation does.
 */
package com.weldero.hlogger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HLogger handler writes log output at or above its level to a stream.
 */
public class HLoggerHandler{
	
	/**
	 * Shared by all handlers, so each gets a distinct id, starting at 0.
	 */
	private static AtomicInteger nextID = new AtomicInteger(0);

	private IHLogger.LogLevel dl = IHLogger.LogLevel.WARNING; 

	private OutputStream hps = null;

	private final int id;

	public HLoggerHandler( OutputStream ps, IHLogger.LogLevel debugLevel ){
		hps = ps; dl = debugLevel;	id = nextID.getAndIncrement();
	}

	public synchronized void out( IHLogger.LogLevel debuglevel, String pattern, Object... args) {
		if (debuglevel.ordinal() < dl.ordinal()) //print only if the debug level is within the filtered range
			return;
		// After close the stream is null and output is dropped silently.
		if ( hps == null )
			return;
		try {
			try{
				hps.write( String.format(pattern, args).getBytes() );
			} catch ( IllegalArgumentException e ){
				hps.write( pattern.getBytes() );
			}
			hps.flush();
		} catch (IOException e) { //catch the exception and print into System.out
			e.printStackTrace(System.out);
		}
	}

	public boolean isStandardOut(){
		return hps.equals(System.out);
	}

	public IHLogger.LogLevel getLogLevel() {
		return dl;
	}

	public boolean setLevel(IHLogger.LogLevel DebugLevel ){
		this.dl=DebugLevel;
		return true;
	}

	public int getID(){
		return this.id;
	}


	public void flush() {
		if ( hps!=null ) 
			try { hps.flush();} catch (IOException e) { e.printStackTrace(System.out);}
	}

	public void close() {
		if ( hps!=null ) 
			try { hps.close(); hps = null; } catch (IOException e) { e.printStackTrace(System.out);}
	}

	public void reStream( OutputStream newStream ){
		if ( hps != null )
			try { 
				System.out.println("Warning: stream still open while re-stream !!");
				hps.close();
			}catch (IOException e) { e.printStackTrace(); }
		hps = newStream;
	}

	@Override
	public String toString(){
		return String.format("Handler: %d stream: %s logLevel %s", id , hps, dl );
	}
}
