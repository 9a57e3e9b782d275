package com.weldero.cside.hsystem;

import com.weldero.cside.diag.OscriptWorkspace;
import com.weldero.hlogger.HLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SystemManager {
	
	/**
	 * True when os.name, lowercased, starts with "win".
	 */
	public final static boolean WINDOWS=System.getProperty("os.name").toLowerCase().matches("win.*");
	public final static String LineSeparator =System.getProperty("line.separator");
	// the number used as a time out in seconds, if given time, it will block function will run sync till the given time
	// otherwise sync will block forever till process id dead if possible.
	public final static int DEFAULT_TIMEOUT =40;
	
	private String JavaVersion=null;
	private String OS = null;
	private String COMSPEC=null;
	private String APPDATA=null;
	
	private String perlCmd = null;
	private String perlVer = null;
	private String powershell = null;
	private Boolean admin =null;
	
	private static SystemManager instance = null;
	private static File scriptDir = null;
	private static Path scriptFolder = null;
	
	/**
	 * Created lazily once. It is synchronized so concurrent first calls cannot build two
	 * instances.
	 */
	public synchronized static SystemManager getSystemManager () {
		if (instance == null)
			instance = new SystemManager();
		return instance;
	}
	
	/**
	 * scriptDir and scriptFolder are static but set here, once, by the single instance. If the
	 * plugin dir is unavailable, both fall back to "scripts" under the working directory.
	 */
	private SystemManager () {
		OS = System.getProperty("os.name");
		JavaVersion = System.getProperty("java.specification.version");
		COMSPEC = System.getenv("COMSPEC");
		if (COMSPEC == null)
			COMSPEC = "cmd";
		APPDATA = System.getenv("APPDATA");
		try {
		String pluginDir =OscriptWorkspace.getWorkSpace().getPluginDir(); 
		 scriptDir = new File(pluginDir,"scripts");
		 scriptFolder = scriptDir.getCanonicalFile().toPath();
		} catch (IOException | IllegalStateException e) {
			System.out.println("scriptFolder path could not initialize :"+e);
			//FIXME need to be changed to use HLogger
			scriptDir = new File("scripts");
			scriptFolder =Paths.get("scripts").toAbsolutePath();
		}
	}
	
	/**
	 * Returns null when jre is null, bin/java is missing, the path cannot be resolved, or java
	 * exits non-zero.
	 */
	public JavaVersionInfo GetJREVersion(Path jre) {
		if (jre == null)
			return null;
		Path javaCMD = jre.resolve("bin").resolve(WINDOWS?"java.exe":"java");
		if (!Files.exists(javaCMD)) {
			HLogger.getLogger().warn("Does not exists %s",javaCMD.toString());
			return null;
		}
		
		ExecResponse r=null;
		try {
			ArrayList<String> javaCmdList = new ArrayList<String>();
			javaCmdList.add(javaCMD.toFile().getCanonicalPath().toString());
			javaCmdList.add("-version");
			r = SystemManager.getSystemManager().executeSyncProcess(javaCmdList, DEFAULT_TIMEOUT);
		} catch (IOException e) {
			HLogger.getLogger().error(e);
			return null;
		}
		if (r != null && r.getExitCode()==0)
			return JavaVersionInfo.getJavaVersion(r);
		else
			return null;
	}
	
	public boolean isWindows() {
		return SystemManager.WINDOWS;
	}
	
	/**
	 * Cached after the first check. "net session" exiting 0 is taken as running elevated.
	 */
	public boolean isAdmin() {
		if (admin != null)
			return admin;
		ExecResponse r = executeCmd("net session",10);
		admin = (r != null && r.getExitCode() ==0);
		return admin;
	}
	
	/**
	 * Splits on every single space with no quote handling: a space inside an argument splits it,
	 * and trailing spaces are dropped.
	 */
	public ExecResponse executeCmd (String cmd, int timeout) {
		// convert the String into list to pass it to ProcessBuilder 
		ArrayList<String> commandList = new ArrayList<String>();
		for (String part : cmd.split(" "))
			commandList.add(part);
		
		return executeSyncProcess(commandList, timeout);
	}
	
	/**
	 * Synchronized because all calls share the same three result files in scriptFolder. They are
	 * deleted first so a previous run's results are never read.
	 */
	public synchronized ExecResponse executePowerCommand(String cmd, boolean admin, int timeout) {
		if (!powershellExists()) {
			HLogger.getLogger().error("Error no powershell to use");
			return null;
		}
		
		StringBuffer sb = new StringBuffer(cmd);
		Path stdout=null;
		Path stderr=null;
		Path exitcode=null;
		try {
			stdout = scriptFolder.resolve("output.log");
			stderr=scriptFolder.resolve("error.log");
			exitcode=scriptFolder.resolve("exitcode.log");
			Files.deleteIfExists(stdout);
			Files.deleteIfExists(stderr);
			Files.deleteIfExists(exitcode);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (admin) { //TODO Change this to echo in the same line that way it will give me the name of the service
			// In admin mode the output goes to files, and a second script line writes %errorlevel%
			// (the %% in the format) to exitcode.log. The elevated run's results are read back
			// from there.
			sb.append(String.format(" >\"%s\" 2>\"%s\" %s",stdout.toString(),stderr.toString(),LineSeparator));
			//TODO need additional check to make sure that we are reading it correctly
			sb.append(String.format("echo %%errorlevel%% >\"%s\" ",exitcode.toString()));// add an echo to get the error code
		}
		HLogger.getLogger().trace(sb.toString());
		
		Path script=getTempScript(sb.toString(), "startservice", ".cmd");
		if (script == null) {
			HLogger.getLogger().error("Error creating script !");
			return null;
		}
		
		ArrayList<String> commandList = new ArrayList<String>();
		commandList.add(powershell);
		commandList.add("Start-Process");
		// -Verb and -NoNewWindow belong to different Start-Process parameter sets, so only one of
		// them is passed.
		if (admin) {
			commandList.add("-Verb ");
			commandList.add("runAs");
		}
		commandList.add("-Wait");
		commandList.add("-FilePath");
		commandList.add("\"" + script.toString() +"\"" );
		if (!admin)
			commandList.add("-NoNewWindow");
		
		HLogger.getLogger().trace(commandList.toString());
		ExecResponse r= executeSyncProcess(commandList, timeout);
		
		HLogger.getLogger().debug("original exitcode "+r);
		if (admin && r != null && r.getExitCode() ==0) { //If we are using power we will get exit code but temp process holding it.
			int waitPeriods =0;
			// Polls up to 20 times at 100 ms, about 2 s, for exitcode.log. If it never appears,
			// the exit code reads as -1.
			while (!Files.exists(exitcode) && (waitPeriods < 20) ) {
				HLogger.getLogger().debug("Waiting for admin files !!");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					HLogger.getLogger().error(e);
				}
				waitPeriods ++;
			}
			r=readAdminFiles(stdout, stderr, exitcode);
		} //TODO delete the script
		return r;
	}
	
	/**
	 * Writes the command into a temp script file in the scripts folder.
	 * The file is marked to be deleted when the JVM exits, so we do not need to worry
	 * when we are done from it.
	 */
	private Path getTempScript(String cmd,String prefix,String surfix) {
		if (!scriptDir.exists() || !scriptDir.isDirectory()) {
			scriptDir.mkdirs();
			HLogger.getLogger().trace("%s created via File",scriptDir.toString());
		}
		
		File tempFile=null;
		try {
			// createTempFile puts a random part between prefix and suffix, so scripts never
			// overwrite each other. A null prefix or suffix becomes "temp" or ".tmp".
			tempFile = File.createTempFile((prefix != null)?prefix:"temp", 
					(surfix != null)?surfix:".tmp", scriptDir);
			try (BufferedWriter pstdin = new BufferedWriter(new FileWriter(tempFile))){
				tempFile.deleteOnExit(); //since I only need it when my script in executed.
		        pstdin.write(cmd);
			}
		} catch (IOException e) {
			HLogger.getLogger().error(e);
		}
		return (tempFile) == null?null:tempFile.toPath();
	}
	
	/**
	 * A timeout of 0 or less waits for exit with no limit. Returns null when starting or waiting
	 * throws.
	 */
	public ExecResponse executeSyncProcess(ArrayList<String> commandList,int timeout) {
		ExecResponse r =null;
		//With sync call in place there is no need to delay create the **InputStream since process must terminate
		boolean blocking=false;
		if (timeout <=0) {
			timeout=5;
			blocking=true;
		}
	
		try {
			ProcessBuilder pb = new ProcessBuilder(commandList);
			HLogger.getLogger().trace("Execute process %s",commandList.toString());
			// Note the process is per call no two calls will use the same process, like the statment initialize.
			Process p=pb.start();
			
			if (!blocking) {
				if (!p.waitFor(timeout, TimeUnit.SECONDS)){
					HLogger.getLogger().error("Process Execution timeout after %d seconds !!!",timeout);
					p.destroyForcibly().waitFor();
				}
				r = new ExecResponse(p);
			} else {
				HLogger.getLogger().debug("Process Execution and blocking thread till process finish !!!");
				StringBuffer out = new StringBuffer();
				StringBuffer err = new StringBuffer();
				Thread tOut = drainTo(p.getInputStream(), out);
				Thread tErr = drainTo(p.getErrorStream(), err);
				p.waitFor();
				tOut.join();
				tErr.join();
				r = new ExecResponse(p.exitValue(), out.toString(), err.toString());
			}
	
		}  catch ( IOException | InterruptedException e ) {
			/* we are catching the thread exception here and no need to 
			 * propagate it further since the caller will check for the exception status 
			 * instead of cath ing it */
			HLogger.getLogger().error(e);
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
		}
		
		return r;
	}
	
	private static Thread drainTo(InputStream in, StringBuffer sb) {
		Thread t = new Thread(() -> {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
					sb.append(LineSeparator);
				}
			} catch (IOException e) {
				HLogger.getLogger().error(e);
			}
		});
		t.start();
		return t;
	}
	
	public void asyncExecute() throws Exception {
		 throw new Exception("Not Yet Implemented");
	}
	
	/**
	 * On Windows, system means windir or SystemRoot plus Temp. User means TMP, then TEMP, then
	 * USERPROFILE as is, else windir\Temp. Returns null without windir and SystemRoot. Elsewhere
	 * it is TMPDIR, else /tmp.
	 */
	public Path getTempFolder(boolean system) {
		Path result=null;
		if (WINDOWS) {
			String windir = System.getenv("windir");
			if (windir == null)
				windir= System.getenv("SystemRoot");
			if (windir == null) {
				HLogger.getLogger().error("could not reterieve windows dir ! it is safer not to continue the check");
				return null;
			}
			if (system) {
				HLogger.getLogger().info("windir = '%s'",windir);
				result = Paths.get(windir,"Temp");
			} else {
				String tmp = System.getenv("TMP");
				if (tmp == null)
					tmp =System.getenv("TEMP");
				if (tmp == null)
					tmp =System.getenv("USERPROFILE");
				if (tmp == null) {
					tmp = windir;
					result=Paths.get(tmp,"Temp");
				}
				else
					result=Paths.get(tmp);

			}
		} else {
			 result=Paths.get("/tmp");
			
			String tmp = System.getenv("TMPDIR");
			if (tmp != null)
				result=Paths.get(tmp);
		}
		return result;
	}
	
	/**
	 * Cached once perlCmd is set. where lists matches in PATH order, so the first line is the perl
	 * that runs. perlVer can stay null.
	 */
	public boolean perlExists() {
		if (perlCmd != null)
			return true;
		if (WINDOWS) {
			ExecResponse r = executeCmd("cmd /c where perl",0);
			if (r.getExitCode()!=0) {
				HLogger.getLogger().error(r.toString());
				return false;
			}
			perlCmd = r.getStdOut().split(LineSeparator)[0];//iDEA: maybe delegate this to response
			
			// Now I have the path let me do a logical god check.
			r = executeCmd("cmd /c perl -v ",0);
			if (r.getExitCode()==0) {
				perlVer= HExecResponseParser.getPerlVersion(r.getStdOut()); 
			}
			HLogger.getLogger().info("Found perl version %s at %s",perlVer,perlCmd);
		}
		return true;
	}
	
	/**
	 * Only true on Windows. The found path is cached for later calls.
	 */
	public boolean powershellExists(){
		if (powershell != null) 
			return true;
		if (WINDOWS) {
			// it is better to use the cmd only and leave the handling for
			// COMSPEC alone. so we have better control over cmds passed to the cmd.
			ExecResponse r = executeCmd("cmd /c where powershell",5);
			if (r == null || r.getExitCode()!=0){
				System.out.println(r);
				return false;
			}
			powershell = r.getStdOut().split(LineSeparator)[0].trim();
			HLogger.getLogger().debug("Found powershell at %s",powershell);
			return true;
		}
		return false;
	}
	
	public void getRunningCS() {
		// TODO NOT Yet implemented
	}
	
	
	private ExecResponse readAdminFiles(Path pstdout, Path pstderr, Path pexitcode) {
		String stdout = readFileAsString(pstdout);
		String stderr = readFileAsString(pstderr);
		int exitcode=readFileAsInt(pexitcode);
		return new ExecResponse(exitcode, stdout, stderr);
	}
	
	/**
	 * echo writes the code with a trailing space, hence the trim. Returns -1 for a null path or a
	 * missing or unreadable file.
	 */
	private int readFileAsInt(Path path) {
		int result=-1;
		if (path == null)
			return result;
		try (BufferedReader in =  new BufferedReader(new FileReader(path.toFile()))){
			String line=null;
			line = in.readLine();
			result = Integer.parseInt(line.trim());
		} catch (IOException e) {
			HLogger.getLogger().error(e);
		}
		return result;
	}
	
	/**
	 * Returns an empty string for a null path or unreadable file. Each line is followed by the
	 * platform separator.
	 */
	private String readFileAsString(Path path) {
		StringBuffer cb = new StringBuffer();
		if (path == null)
			return cb.toString();
		try (BufferedReader in =  new BufferedReader(new FileReader(path.toFile()))){
			String line=null;
			while ((line = in.readLine())  != null) {
				cb.append(line);
				cb.append(SystemManager.LineSeparator);
			}
		} catch (IOException e) {
			HLogger.getLogger().error(e);
		}
		return cb.toString();
	}
	
	public boolean flushDNS() {
		boolean result = false;
		if (WINDOWS) {
			ExecResponse r = getSystemManager().executeCmd(String.format("ipconfig /flushdns "), SystemManager.DEFAULT_TIMEOUT);
			HLogger.getLogger().debug("flushDNS response: %s",r);
			if (r != null && r.getExitCode() ==0)
				result = true;
		} else {
		//TODO impelemt the linux or other ?
			HLogger.getLogger().info("flushDNS is not yet implemented for linux");
		}
		return result;
	}
	
	public String getJavaVersion() {
		return JavaVersion;
	}
	
	public String getAPPDATA() {
		return APPDATA;
	}
	
	public String getOS() {
		return OS;
	}
}
