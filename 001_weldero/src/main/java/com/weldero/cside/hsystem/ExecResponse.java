package com.weldero.cside.hsystem;

import com.weldero.hlogger.HLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/***
 * The purpose of the class is to read the streams from 
 * a terminated process. the handling and reading of the stream is done here
 * to make the extended Class more clear and only about methods and members of the process.
 */
public class ExecResponse {
	private int exitCode = 0;
	private String stdOut = null;
	private String stdErr = null;
	private int stdoutLines =0;
	private int stderrLines=0;
	
	
	/**
	 * Reads both streams to the end, stdout first and then stderr, and closes them. If the process
	 * is still running, exitValue throws and the exit code stays 0.
	 */
	public ExecResponse(Process process) throws IOException {
		BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
		BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		
		try {
			this.exitCode = process.exitValue();
		} catch (IllegalThreadStateException ex) {
			// the process has not terminated yet
			HLogger.getLogger().error(ex);
		}
		
		readStream(stdout, true);
		readStream(stderr, false);
		
		stdout.close();
		stderr.close();
	}
	
	/**
	 * Builds a response from text that was already captured; the line counts are derived from the
	 * strings.
	 */
	public ExecResponse (int exitcode, String stdout, String stderr) {
		this.exitCode=exitcode;
		stdOut = stdout;
		stdoutLines = getNLines(stdOut);
		stdErr = stderr;
		stderrLines = getNLines(stdErr);
	}
	
	/**
	 * Null or blank text counts as 0 lines. split drops trailing empty pieces, so with "\n" as the
	 * separator, "a\nb\n" counts as 2.
	 */
	private int getNLines(String str) {
		if (str == null)
			return 0;
		if (str.trim().length() <=0)
			return 0;
		int n=0;
		// if we split a 2 lines buffer "foo\n" with \n as delemetter the returned array length is 1
		for (String line :str.split(SystemManager.LineSeparator))
			n++;
		return n;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("exitCode= %d \n", exitCode));
		sb.append(String.format("stdOut(%d)=\"%s\" \n", stdoutLines ,stdOut));
		sb.append(String.format("stdErr(%d)=\"%s\" \n", stderrLines,stdErr));
		return sb.toString();
	}
	
	/**
	 * Each line gets the platform separator appended, so non-empty output always ends with one. On
	 * IOException the text read so far is kept.
	 */
	private String readStream(BufferedReader s, boolean outStream) {
		StringBuffer cb = new StringBuffer();
		if (s == null)
			return cb.toString();
		String line=null;
		int noLines=0;
		try {
			while ((line = s.readLine())  != null) {
				cb.append(line);
				cb.append(SystemManager.LineSeparator);
				noLines++;
			}
		} catch (IOException ex) {
			HLogger.getLogger().error(ex);
		}
		if (outStream) {
			stdoutLines=noLines;
			stdOut = cb.toString();
		} else {
			stderrLines=noLines;
			stdErr = cb.toString();
		}
		return outStream?stdOut:stdErr;
	}

	public int getExitCode() {
		return exitCode;
	}

	public String getStdOut() {
		return stdOut;
	}

	public String getStdErr() {
		return stdErr;
	}

	public int getStdoutLines() {
		return stdoutLines;
	}

	public int getStderrLines() {
		return stderrLines;
	}
	
	
}
