package com.weldero.cside.util;

import com.weldero.cside.hsystem.SystemManager;
import com.weldero.cside.hsystem.WinService;
import com.weldero.cside.hsystem.WinService.ServiceResponse;
import com.weldero.cside.hsystem.WinService.States;
import com.weldero.hlogger.HLogger;
import com.weldero.legacy.fileprefs.Fileprefs;
import com.weldero.oclipse.Messages;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.security.OclipseSecurityException;
import com.weldero.oclipse.security.SecurityUtils;
import com.weldero.oclipse.vm.process.RemoteVMException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.text.MessageFormat;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Handle on the Content Server service. On Windows the status and stop go through WinService or
 * sc. Elsewhere they go through ps and kill, using the pid read from a file.
 */
public class CSService {

    private String  serviceName;
    private String            statusCmd;
    private String            stopCmd;
    private String            testString;
    private boolean           isWindows;
    private WinService        winService   = null;

    /**
     * Creates a handle on the Content Server service. On non-Windows systems the
     * process id is read from llserver.pid in the OTHOME directory.
     * 
     * @param opentextIniPath
     *          Path to opentext.ini
     * @param name
     *          Name of the service
     */

    public CSService(Path opentextIniPath, String name) {
	serviceName = name;
	isWindows = SystemManager.WINDOWS;
	if (isWindows) {
	    winService = new WinService(name);
	    statusCmd = "sc query " + serviceName;
	    stopCmd = "sc stop " + serviceName;
	    testString = "STATE";
	} else {
	    try {
		Fileprefs cfg = Fileprefs.getInstance(opentextIniPath.toString());
		String othome = cfg.getPref("general", "OTHOME", "");

		// For example, "/opt/cs" and "/opt/cs/" both give "/opt/cs/llserver.pid".
		String pidfname = Path.of(othome, "llserver.pid").toString();
		File pidfile = new File(pidfname);
		if (pidfile.exists()) {
		    try (BufferedReader br = new BufferedReader(new FileReader(pidfile))) {
			// Only the first line is used. It is both the pid for the commands and the prefix that
			// Status looks for in the ps output.
			testString = br.readLine();
		    }
		} else {
		    // Without a pid file, both commands are built with "00000" in place of a process id.
		    testString = "00000";
		    System.out.println("Could not find " + pidfname);
		}
		statusCmd = "ps -p " + testString;
		stopCmd = "kill  " + testString;
	    } catch (IOException e) {
		System.out.println("CSService Exception: " + e.getMessage());
		e.printStackTrace();
		HLogger.getLogger().error(e);
	    }
	}
    }

    /**
     * Returns the service's current status.
     * 
     * @return the service's current status.
     * @throws IOException
     */
    public States Status() throws IOException {
        States retval;
        // With a WinService handle the state comes from it, and the sc query parsing below is not
        // reached.
        if(SystemManager.WINDOWS && winService!=null) {
	    return winService.getStatus();
        }

	if (statusCmd == null) {
	    throw new IOException("CSService could not read the process id for " + serviceName);
	}

	// These defaults are returned when no output line starts with testString.
	if (isWindows) {
	    retval = States.FAILED;
	} else {
	    retval = States.STOPPED;
	}
	Process p = Runtime.getRuntime().exec(statusCmd);
	try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {

	    String line = reader.readLine();
	    while (line != null) {
		String linetrimmed = line.trim();

		if (linetrimmed.startsWith(testString)) {
		    // On Windows ...
		    // STATE : 1 STOPPED
		    if (isWindows) {
			int colonidx = linetrimmed.indexOf(":");
			// For example, "STATE : 1 STOPPED" gives " 1 " from colon+1 to colon+4, which trims to
			// "1" and is used as an index into States. The order of States must therefore follow
			// the sc state numbers, and only a single-digit code fits in these three characters.
			String state = linetrimmed.substring(colonidx + 1, colonidx + 4).trim();
			retval = States.values()[Integer.parseInt(state)];
		    } else {
			// Don't know how to get state for *nix
			retval = States.RUNNING;
		    }
		    break;
		}
		line = reader.readLine();
	    }
	} finally {
	    p.destroy();
	}
	return retval;
    }

    /**
     * Tells the service to terminate. On Windows the service is stopped through
     * WinService, retrying with admin rights if the first attempt fails. On other
     * systems the process is killed and this method waits a few seconds for it to
     * stop.
     * 
     * @return true if the service is no longer running.
     * @throws IOException
     * @throws RemoteVMException if the process did not stop in time
     */
    public boolean Stop() throws IOException, RemoteVMException {
        States status = Status();
        if(SystemManager.WINDOWS) {
            // Any state other than RUNNING counts as already stopped, and no stop request is sent.
            if (status!=States.RUNNING) {
                HLogger.getLogger().info("current service state %s, cancel stopping", status.toString());
                return true;
            }
            ServiceResponse sr = winService.stop(false);
            if(sr.getErrorCode() != 0){
                HLogger.getLogger().debug("stop service response %s", sr.getErrMsg());
                // let's retry agin
                HLogger.getLogger().debug("PowerShell invoke to stop service with Admin rights: %s ", status.toString());
                // The second attempt passes true to ask for admin rights. Success is judged by a
                // fresh Status call, not by the error code.
                sr = winService.stop(true);
                status = Status();
                if(sr.getErrorCode() != 0){
                    HLogger.getLogger().error("stop service as admin response %s ", sr.getRawResponse());
                    }else{
                    HLogger.getLogger().debug("PowerShell invoke reported success service status: %s ", status.toString());
                    }
                if (status!=States.RUNNING) {
                    return true;
                }
                return false;
            }
            // The first attempt reported no error, so the state is read again only for the log.
            status = Status();
            HLogger.getLogger().info("Seems to be stopped by cmd: state %s ", status.toString());
            return true;
        } else {
        // This is linux
        int retries = 4;
        // After the kill, status is polled at most 4 times one second apart, then checked once
        // more. A slow shutdown gets about four seconds before the timeout exception.
        if (status == States.RUNNING) {
    	    Process kill = Runtime.getRuntime().exec(stopCmd);
    	    for (int idx = 0; idx < retries; idx++) {
    		if (Status() == States.STOPPED) {
    		    break;
    		} else {
    		    // wait a bit
    		    System.out.print(".");
    		    try {
    			Thread.sleep(1000);
    		    } catch (InterruptedException e) {
    			// Restores the interrupt flag so callers can still see it. Polling then continues
    			// without the pause.
    			Thread.currentThread().interrupt();
    		    }
    		}

    	    }
    	    kill.destroy();

            System.out.println("");

    	    if (Status() == States.STOPPED) {
    		return true;
    	    } else {
    		// Otherwise we timed out.
    		throw new RemoteVMException("CSService.Stop() command timed out.");
    	    }
    	} else {
    	    // Consider already stopped to be "success"
    	    return true;
    	}
        }
    }

    /**
     * The default constructor means start normally, not in read-only mode.
     */
    public static class CSStartResult {
	private boolean startCS;
	private boolean readonly;

	public CSStartResult() {
	    startCS = true;
	    readonly = false;
	}

	public CSStartResult(boolean start, boolean sreadonly) {
	    this.startCS = start;
	    this.readonly = sreadonly;
	}

	public boolean isStartCS() {
	    return startCS;
	}

	public void setStartCS(boolean startCS) {
	    this.startCS = startCS;
	}

	public boolean isReadonly() {
	    return readonly;
	}

	public void setReadonly(boolean readonly) {
	    this.readonly = readonly;
	}

    }

    /**
     * Checks if the Service is Running, If so - ask if we should Shutdown.
     * 
     * @param opentextIni
     * @param serviceName
     * @return whether to start the Content Server and whether in read-only mode
     */
    public static CSStartResult checkAndStop(Path opentextIni, String serviceName) {

	CSStartResult startResult = new CSStartResult();

	// A one-element array lets the dialog runnables hand the button index back, because an
	// anonymous class can only read captured locals.
	final int[] userresult = new int[1];
	final Image icon = OclipsePlugin.getDefault().getSharedImage("icons/app11_content_server_16_b24.png");

	// Security Check
	if ((SystemManager.WINDOWS && !SecurityUtils.checkProcessNameSanity(serviceName))) {
	    HLogger.getLogger().severe("suspicious service name \"%s\", User should make sure to stop the service manually! ",
		    serviceName);
	    Runnable securitycheck = new Runnable() {

		public void run() {

		    Shell activeShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		    String msg = MessageFormat.format(Messages.getString("CSService_Security_Message"), serviceName);
		    MessageDialog dialog = new MessageDialog(activeShell, "Suspicious Service Name", icon, msg, MessageDialog.WARNING,
			    new String[] { "Continue", "Stop Launching" }, 0);
		    int result = -1; // Default of all Else
		    result = dialog.open();

		    userresult[0] = result;
		}

	    };
	    // This is needed so that user has seen the alert above.
	    PlatformUI.getWorkbench().getDisplay().syncExec(securitycheck);
	    // syncExec blocks until the dialog closes, so the chosen index is here. 0 is Continue, 1
	    // is Stop Launching, and -1 means the dialog was closed without a button.
	    switch (userresult[0]) {
	    case 0: // continue
		HLogger.getLogger().info("User chose to Continue with service name %s", serviceName);
		break;
	    case 1: // stop
	    case -1: // ESC-case
		HLogger.getLogger().info("User chose to stop Launch of server");

		startResult.setStartCS(false);
		// Stopping the launch leaves through this exception, so the caller gets no CSStartResult
		// in that case.
		throw new OclipseSecurityException("suspicious service name: " + serviceName);
	    }

	}

	CSService service = new CSService(opentextIni, serviceName);
	States status = States.RUNNING; // Just to make sure we give the user a chance to stop it
	// with User confirmation below.
	try {
	    status = service.Status();
	} catch (IOException e1) {
	    // its at RUNNING status
	    HLogger.getLogger().error(e1);
	}

	if (status == States.RUNNING) {
            final String serviceMsg = MessageFormat.format(Messages.getString("CSService_Service_Message"), serviceName);
            final String sfailedToStop = MessageFormat.format(Messages.getString("CSService_Service_Fail_Message"), serviceName);
	    final boolean[] failed = new boolean[1];
	    Runnable servicecheck = new Runnable() {

		public void run() {

		    Shell activeShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		    MessageDialog dialog = new MessageDialog(activeShell, "Stop Service", icon, (failed[0] ? sfailedToStop : serviceMsg),
			    MessageDialog.WARNING, new String[] { "Shutdown", "Continue (Read-Only)", "Cancel" }, 0);
		    int result = -1; // Default of all Else

		    result = dialog.open();

		    userresult[0] = result;
		}

	    };

	    // The dialog is shown again only after a failed shutdown. Setting failed[0] switches it to
	    // the failure message.
	    boolean keepGoing = true;
	    userresult[0] = 0;
	    while (keepGoing) {
		keepGoing = false;
		// This is needed so that user has seen the alert above.
		PlatformUI.getWorkbench().getDisplay().syncExec(servicecheck);
		switch (userresult[0]) {
		// Button indices follow the array order: 0 Shutdown, 1 Continue (Read-Only), 2 Cancel, and
		// -1 for closed without a button.
		case 0: // shutdown
		    HLogger.getLogger().info("Shutting down Service %s", serviceName);
		    try {
			// A false return or either exception counts as a failed stop and brings the dialog
			// back.
			if (service.Stop()) {
			    HLogger.getLogger().info("Service  %s has shutdown.", serviceName);
			} else {
			    // failed show flag
			    keepGoing = true;
			    failed[0] = true;
			}
		    } catch (IOException e) {
			// failed too
			HLogger.getLogger().info("Service %s failed to shutdown!", serviceName);
			failed[0] = true;
			keepGoing = true;

		    } catch (RemoteVMException e) {
			// failed too
			HLogger.getLogger().info("Service %s failed to shutdown! %s", serviceName, e.getMessage());
			failed[0] = true;
			keepGoing = true;

		    }
		    break;
		case 1: // Readonly
		    keepGoing = false;
		    startResult.setReadonly(true);
		    startResult.setStartCS(true);
		    HLogger.getLogger().info("Content Server Continue in Read Only mode!");
		    break;

		case 2: // stop
		case -1: // ESC-case
		    HLogger.getLogger().info("Content Server startup is Canceled !");
		    startResult.setStartCS(false);
		    keepGoing = false;
		}
	    }

	}
	return startResult;
    }

}
