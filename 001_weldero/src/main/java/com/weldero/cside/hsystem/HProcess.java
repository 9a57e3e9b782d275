package com.weldero.cside.hsystem;

import java.io.InputStream;
import java.io.OutputStream;

/* some times I found that the response from windows containes \\000
 * in some of the processed outputs.
 * I am creating this Wapper on the process so I can make sure no 
 * null char before sending it back to CS
 */

public class HProcess extends Process {

	Process proc =  null;
	HInputStream input=null;
	HInputStream error=null;
	
	/**
	 * Only the two read streams are replaced. Waiting, exit value, stdin and destroy go straight
	 * to p.
	 */
	public HProcess(Process p) {
		proc = p;
	}

	@Override
	public OutputStream getOutputStream() {
		return proc.getOutputStream();
	}

	@Override
	public InputStream getInputStream() {
		// The wrapper is created once and reused, so repeated calls share it and any data it has
		// already read.
		if (input == null)
			input = new HInputStream(proc.getInputStream());
		return input;
	}

	@Override
	public InputStream getErrorStream() {
		if (error==null)
			error = new HInputStream(proc.getErrorStream());
		return error;
	}

	@Override
	public int waitFor() throws InterruptedException {
		return proc.waitFor();
	}

	@Override
	public int exitValue() {
		return proc.exitValue();
	}

	@Override
	public void destroy() {
		proc.destroy();
	}
	
}
