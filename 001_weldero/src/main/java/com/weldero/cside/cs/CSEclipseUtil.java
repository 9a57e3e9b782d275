/*
 * Maps a local severity enum onto Eclipse IStatus codes and writes the message and optional
 * exception to the plugin's Eclipse log under the com.weldero.cside id.
 */
package com.weldero.cside.cs;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CSEclipseUtil {

	public static enum statusType {ERROR,WARNING,INFO,OK,CANCEL}
	private CSEclipseUtil() {
		}
		
	
	
	public static void showStatus(statusType type, String message, Throwable e) {
	try {
			int severity=0;
		switch (type) {
		case ERROR:
			severity=IStatus.ERROR;
			break;
		case WARNING:
			severity=IStatus.WARNING;
			break;
		case CANCEL:
			severity=IStatus.CANCEL;
			break;
		case OK:
			severity=IStatus.OK;
			break;
		case INFO:
			severity= IStatus.INFO;
			break;
			default :
				severity=IStatus.INFO;
		}
		Status status=new Status(severity,"com.weldero.cside",message,e);
		// the status is written into the eclipse log
		OclipsePlugin.getDefault().getLog().log(status);
		}
	catch(Throwable t) {
		HLogger.getLogger().error(t);
		}
	}


}
