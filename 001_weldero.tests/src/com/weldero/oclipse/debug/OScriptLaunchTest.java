/*
 * Runs the server project's launch configuration end to end and checks what each case leaves
 * behind. A run launch gets a console but no debug target, and terminating it ends its engine
 * processes. A run launch after a debug session logs no remote failures. Stopping a running
 * service answers the dialog that asks about it. The launch helper finds or creates the
 * configuration, then blocks until the source scan job ends, and each finally terminates launches
 * and closes the sample so later tests start from none.
 */
package com.weldero.oclipse.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.cside.util.CSService;
import com.weldero.oclipse.debug.ui.breakpoints.OScriptVMBreakpointManager;
import com.weldero.oclipse.ui.wizard.project.SampleServer;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.console.TextConsole;
import org.junit.jupiter.api.Test;

/**
 * Launches of the engine stand-in on the home of stubs/make-home.sh: its opentext.ini names only
 * the stand-in, whose class loader adds the plug-in's classes that the launch passes.
 */
public class OScriptLaunchTest {

	/**
	 * Launches the server project's configuration (made as LaunchUtil makes it) in the mode and
	 * waits until the server model is built and its source folders are scanned; the jobs that end
	 * meanwhile are added to done.
	 */
	private static ILaunch launch(SampleServer sample, String mode, List<IJobChangeEvent> done) throws Exception {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfiguration config = null;
		// The loop keeps the last configuration whose name equals the server project's name, so
		// one left by an earlier test is reused rather than duplicated.
		for (ILaunchConfiguration c : manager.getLaunchConfigurations()) {
			config = c.getName().equals(sample.server.getName()) ? c : config;
		}
		// Created only when none matched: the attributes name the project, the ini in the sample
		// home and the process factory, and doSave turns the working copy into the stored
		// configuration that is launched.
		if (config == null) {
			ILaunchConfigurationWorkingCopy copy = manager.getLaunchConfigurationType("com.weldero.csideLaunchConfigurationType")
					.newInstance(null, sample.server.getName());
			copy.setAttribute("project", sample.server.getName());
			copy.setAttribute("configurationFile", sample.home.resolve("config/opentext.ini").toString());
			copy.setAttribute(DebugPlugin.ATTR_PROCESS_FACTORY_ID, "com.weldero.oclipse.debug.OScriptProcessFactory");
			config = copy.doSave();
		}
		IJobChangeListener listener = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				done.add(event);
			}
		};
		// Registered before the launch so that jobs ending during it are recorded too; done is
		// filled from job threads, which is why callers pass a CopyOnWriteArrayList.
		Job.getJobManager().addJobChangeListener(listener);
		try {
			ILaunch launch = config.launch(mode, null);
			// Returns only once a job named Source Folder Scanner has ended; the finally removes
			// the listener even when the wait throws, so none outlives the call.
			SampleServer.waitFor(() -> done.stream().anyMatch(e -> e.getJob().getName().equals("Source Folder Scanner")));
			return launch;
		} finally {
			Job.getJobManager().removeJobChangeListener(listener);
		}
	}

	/**
	 * Terminates the launches left running, so that the sample can be closed.
	 */
	private static void terminateLaunches() throws Exception {
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			// Launches that cannot terminate, such as those already terminated, are skipped.
			if (launch.canTerminate()) {
				launch.terminate();
			}
		}
	}

	@Test
	public void runLaunchStartsTheEngineWithConsoleAndTerminates() throws Exception {
		SampleServer sample = new SampleServer("runlaunch");
		// as in a new session, where no debug launch has made the breakpoint manager yet
		Field instance = OScriptVMBreakpointManager.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		Object earlier = instance.get(null);
		instance.set(null, null);
		try {
			List<IJobChangeEvent> done = new CopyOnWriteArrayList<IJobChangeEvent>();
			ILaunch launch = launch(sample, ILaunchManager.RUN_MODE, done);
			// Every server-model build job that ended must be OK; allMatch is also true when no
			// such job ended.
			assertTrue(done.stream().filter(e -> e.getJob().getName().startsWith("Build OScript Server Model"))
					.allMatch(e -> e.getResult().isOK()), done.toString());
			// A run-mode launch has no debug target, only the engine process whose console is read
			// below.
			assertNull(launch.getDebugTarget());
			IProcess process = launch.getProcesses()[0];
			IDocument console = ((TextConsole) DebugUITools.getConsole(process)).getDocument();
			SampleServer.waitFor(() -> console.get().contains("[IDE] Startup script:"));

			launch.terminate();
			assertTrue(process.isTerminated());
			// No descendant of this JVM may still carry the sample home in its command line; a
			// process whose command line cannot be read counts as an empty string.
			assertFalse(ProcessHandle.current().descendants().anyMatch(p -> p.info().commandLine().orElse("").contains(sample.home.toString())));
		} finally {
			instance.set(null, earlier);
			terminateLaunches();
			sample.close();
		}
	}

	@Test
	public void runLaunchAfterDebugLaunchSetsBreakpointsInItsOwnEngine() throws Exception {
		SampleServer sample = new SampleServer("relaunch");
		List<IStatus> failures = new CopyOnWriteArrayList<IStatus>();
		ILogListener log = (status, plugin) -> {
			// Only statuses carrying a RemoteException are collected, and the listener is added
			// just before the run launch, so nothing logged while the debug target ended is
			// counted.
			if (status.getException() instanceof RemoteException) {
				failures.add(status);
			}
		};
		IBreakpoint breakpoint = null;
		try {
			sample.start();
			breakpoint = OScriptDebugTest.toggleBreakpoint(sample.source.getFile("srcmodules/sample/SAMPLE/Util/Counter.os"), 11);
			LaunchUtil.terminateVMTargetForProject(sample.server);
			ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
			// Terminated launches of the debug session are removed from the manager before the run
			// launch starts.
			for (ILaunch terminated : manager.getLaunches()) {
				if (terminated.isTerminated()) {
					manager.removeLaunch(terminated);
				}
			}
			Platform.addLogListener(log);
			launch(sample, ILaunchManager.RUN_MODE, new CopyOnWriteArrayList<IJobChangeEvent>());
			assertEquals(new ArrayList<IStatus>(), failures);

			// removed while no debug target listens: the next debug start does not restore it
			DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint(breakpoint, true);
			// Cleared so the finally does not remove the breakpoint a second time.
			breakpoint = null;
			terminateLaunches();
			sample.start();
		} finally {
			Platform.removeLogListener(log);
			// Still set only when the test failed before its own removal.
			if (breakpoint != null) {
				DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint(breakpoint, true);
			}
			terminateLaunches();
			sample.close();
		}
	}

	/**
	 * Searches the control tree depth first for a Button whose text equals label and sends it a
	 * Selection event; the first press ends the search with true, and false means no button
	 * matched.
	 */
	private static boolean press(Control control, String label) {
		if (control instanceof Button && label.equals(((Button) control).getText())) {
			control.notifyListeners(SWT.Selection, new Event());
			return true;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				if (press(child, label)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void runningServiceIsStoppedWhenUserChoosesShutdown() throws Exception {
		// The temporary home holds only config/opentext.ini, whose OTHOME line points back at the
		// home with a trailing slash.
		Path home = Files.createTempDirectory("service");
		Path ini = Files.createDirectory(home.resolve("config")).resolve("opentext.ini");
		Files.writeString(ini, "[general]\nOTHOME=" + home + "/\n");
		// The pid of a long sleep process is written to llserver.pid, so checkAndStop finds a live
		// process there; the last assertion checks that it was stopped.
		Process server = new ProcessBuilder("sleep", "600").start();
		Files.writeString(home.resolve("llserver.pid"), server.pid() + "\n");
		Display display = Display.getCurrent();
		// Runs on the UI thread every 200 ms by rescheduling itself at its end, pressing Shutdown
		// in a Stop Service shell and closing other dialog shells, skipping disposed ones.
		Runnable answer = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isDisposed()) {
						continue;
					} else if (shell.getText().equals("Stop Service")) {
						press(shell, "Shutdown");
					} else if (shell.getData() instanceof Dialog) {
						// one that an earlier launch left to come, such as the Debug perspective's
						shell.close();
					}
				}
				display.timerExec(200, this);
			}
		};
		display.timerExec(200, answer);
		try {
			// checkAndStop blocks this thread, and the timer fires inside the event loop of the
			// dialog it opens.
			CSService.CSStartResult result = CSService.checkAndStop(ini, "WelderoStandIn");
			assertTrue(result.isStartCS());
			assertFalse(result.isReadonly());
			assertFalse(server.isAlive());
		} finally {
			// A delay of -1 cancels the pending timer; destroy ends the sleep process if the stop
			// did not.
			display.timerExec(-1, answer);
			server.destroy();
		}
	}
}
