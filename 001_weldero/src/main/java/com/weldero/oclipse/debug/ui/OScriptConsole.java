/*
 * A message console for one OScript launch, named from the launch configuration, its type, the
 * start-up script and the creation time. The constructor registers a launch listener that, when
 * this console's launch terminates, renames the console on the UI thread with the terminated
 * pattern. The listener removes itself once the launch is removed from the launch manager.
 */
package com.weldero.oclipse.debug.ui;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.AbstractLaunchListener;

import java.text.MessageFormat;
import java.util.Date;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.MessageConsole;

public final class OScriptConsole extends MessageConsole {

	public OScriptConsole(ILaunch launch, String scriptName) {
		// Empty name and no image; setName below fills the name in.
		super("", null); //$NON-NLS-1$
		HLogger.getLogger().trace("Create OScriptConsole with startupscript %s", scriptName);
		try {
			// Console_Name receives {0} configuration name, {1} type name, {2} script name and {3}
			// the current Date; on CoreException the name stays empty.
			setName(MessageFormat.format(com.weldero.oclipse.Messages.getString("Console_Name"),launch.getLaunchConfiguration().getName(),launch.getLaunchConfiguration().getType().getName(),scriptName,new Date())); //$NON-NLS-1$
			HLogger.getLogger().trace("set OscriptConsole Name to %s",this.getName());
		} catch (CoreException e) {
			OclipsePlugin.log(e);
		}
		// Each console registers its own listener, which stays registered until its launch is
		// removed.
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(new LaunchListener(launch));
	}

	private class LaunchListener extends AbstractLaunchListener {
		LaunchListener(ILaunch launch){
			super(launch);
		}
		public void launchesTerminated(ILaunch[] launches) {
			if (isMyLaunch(launches)) {
				// The rename is posted to the display thread because launch notifications may
				// arrive on other threads, and console names are shown in the UI.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						OScriptConsole.this.setName(MessageFormat.format(com.weldero.oclipse.Messages.getString("_terminated_"), OScriptConsole.this.getName())); //$NON-NLS-1$
					}
				});
			}
		}
		public void launchesRemoved(ILaunch[] launches) {
			if (isMyLaunch(launches)) {
				// Unregisters only for its own launch, so the terminated rename can still run
				// before removal.
				DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
			}
		}
	}
}
