/*
 * Starts OScript code on a project's VM from the UI in three ways: a named script feature of an
 * object, a whole script file, or a source string whose result the caller wants. String arguments
 * are first turned into VM value handles by getArgumentKOSValues or getArgValues. The handles go
 * to the run call and are then passed to vm.deleteValues in a finally block, whether or not the
 * run succeeded. Feature runs go through a scheduled Job and the class-wide lock of
 * marshalScriptRun, while debug runs use a plain thread that skips that lock. Break-on-entry is
 * honored only while the platform breakpoint manager is enabled, and each RemoteException triggers
 * a VM vitality check.
 */
package com.weldero.oclipse.ui.util;

import com.weldero.cside.util.FileUtils;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oclipse.debug.ui.breakpoints.OScriptLineBreakpoint;
import com.weldero.oclipse.debug.ui.breakpoints.OScriptVMBreakpointManager;
import com.weldero.oclipse.filesystem.ScriptFileManager;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.ObjectID;
import com.weldero.oscript.compiler.NoopCompilerListener;
import com.weldero.oscript.compiler.ScriptCompiler;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IDebugTarget;

/**
 * A set of utility methods for running scripts from the ui in various ways.
 */
public class RunScriptUtil {
	
	/**
	 * Run Target Feature Method.
	 * @param script IScriptFeature
	 */
	public static void runScriptFeature( IScriptFeature script ) {
		// With no job name, the run becomes a system job labelled "Run Script".
		runScriptFeature( script, null, null );
	}

	/**
	 * Run Target Feature Method.
	 * @param script IScriptFeature
	 * @param listener IJobChangeListener
	 */
	public static void runScriptFeature( IScriptFeature script, List<String> arguments, IJobChangeListener listener ) {
		runScriptFeature( script, arguments, listener, null );
	}

	/**
	 * Run Target Feature Method.
	 * @param script IScriptFeature
	 * @param listener IJobChangeListener
	 * @param jobName String
	 */
	public static void runScriptFeature( IScriptFeature script, List<String> arguments, IJobChangeListener listener,
			String jobName ) {
 
		// The VM is found through the Eclipse project of the feature's server; if none is
		// registered, nothing is scheduled and nothing is reported.
		IOScriptVM vm = VMRegistry.getInstance().getVM( script.getOScriptServer().getEclipseProject() );
		if ( vm != null ) {

			// if name isn't passed in, default to "Run Script" and run as a system job
			boolean hideJob = false;
			// A null name picks the default label and marks the job as a system job; a
			// caller-supplied name leaves it an ordinary user job.
			if ( jobName == null ) {
				hideJob = true;
				jobName = "Run Script";
			}

			Job job = new Job( jobName ) {
				@Override
				protected IStatus run( final IProgressMonitor monitor ) {
					try {
						monitor.beginTask( "Waiting to run script",
								IProgressMonitor.UNKNOWN );

						// The job blocks here until no other feature job holds the lock in
						// marshalScriptRun, so the waiting message stays up until then.
						IStatus status = marshalScriptRun( monitor, vm, script,  arguments );
						return status;
					} finally {
						monitor.done();
					}
				}
			};
			if ( listener != null ) {
				job.addJobChangeListener( listener );
			}
			if (hideJob)
				job.setSystem(true);
			job.setUser( true );
			job.schedule();
		}

	}

	/**
	 * Synchronized on the RunScriptUtil class, so feature jobs scheduled together run one after
	 * another; the returned status becomes the job's result, which any listener added above can
	 * read.
	 */
	private static synchronized IStatus marshalScriptRun( IProgressMonitor monitor, IOScriptVM vm,
			IScriptFeature script, List<String> arguments ) {
		monitor.beginTask( "Running Script Feature", IProgressMonitor.UNKNOWN );
		IStatus status = doRunScriptFeature(vm, script, arguments, false);
		monitor.done();
		return status;
	}

	/**
	 * Runs the given script feature on a separate thread, breaking on entry.
	 * 
	 * @param script the script feature to debug
	 */
	public static void debugScriptFeature( final IScriptFeature script ) {
		// Runs on a bare thread, not a Job, so it bypasses the lock in marshalScriptRun and its
		// status is dropped.
		Thread t = new Thread( "Debugging Script Feature" ) {
			@Override
			public void run() {
				// Here the VM is looked up from the feature itself rather than from its server's
				// project.
				IOScriptVM vm = VMRegistry.getInstance().getVM( script );
				if ( vm != null ) {
					doRunScriptFeature(vm, script, null, true);
				}
			}
		};
		t.start();
	}

	private static IStatus doRunScriptFeature(IOScriptVM vm, IScriptFeature script,
			List<String> arguments, boolean breakOnEntry) {
		// On the VM the feature is addressed by its parent object's numeric ID plus the feature
		// name.
		ObjectID objectID = script.getParentObject().getID();
		String scriptName = script.getName();

		long[] argKOSValues = null;
		IStatus status;
		try {
			argKOSValues = getArgumentKOSValues( vm, arguments );

			IBreakpointManager breakpointMgr = DebugPlugin.getDefault().getBreakpointManager();

			// With breakpoints globally disabled, breakOnEntry is forced to false, so a debug run
			// then runs straight through.
			vm.runScriptFeature(objectID.getID(), scriptName, argKOSValues,
					breakpointMgr.isEnabled() ? breakOnEntry : false);
			status = Status.OK_STATUS;
		} catch ( RemoteException e ) {
			// The error status names the feature so the user can tell which run failed.
			VMRegistry.getInstance().checkVitality(vm);
			status = new Status( IStatus.ERROR, OclipsePlugin.getID(),
					"There was an error while attempting to run the script: " + scriptName, e );
		} finally {
			try {
				// Cleanup runs on both paths; a failure here is only logged and never replaces the
				// run status.
				vm.deleteValues( argKOSValues );
			}
			catch ( RemoteException rx ) {
				VMRegistry.getInstance().checkVitality(vm);
				OclipsePlugin.log( rx );
			}
		}
		return status;
	}

	/**
	 * Converts each string on the VM in list order, so ["a", "b"] yields two handles at indexes 0
	 * and 1; a null list yields an empty array.
	 */
	public static long[] getArgumentKOSValues( IOScriptVM vm, List<String> arguments)  throws RemoteException {
		int i = 0;
		if ( arguments == null )
			return new long[0];

		long [] result = new long[ arguments.size() ];

		for (String arg : arguments )
			result[i++] = vm.stringToValue(arg);

		return result;
	}

	/**
	 * Running Ad Hoc Script Method.
	 * @param file IFile
	 */
	public static void runAdHocScript( final IFile file, boolean breakOnEntry ) throws IOException, CoreException {
		runAdHocScript( file, null, breakOnEntry);
	}

	/**
	 * Running Ad Hoc Script Method.
	 * @param file IFile
	 * @param args String[]
	 */
	public static void runAdHocScript( final IFile file, String [] args, boolean breakOnEntry ) throws IOException, CoreException {

		IProject project = file.getProject();

		final IOScriptVM vm = VMRegistry.getInstance().getVM( project );

		// Reuses a script handle already known for the file; a value below 1 means none, and the
		// file's content on disk is then compiled.
		long tempScript = ScriptFileManager.getInstance().getScriptForFile( file );
		if ( tempScript < 1 ) {
			File fileSpec = file.getLocation().toFile();
			String content = FileUtils.getContent(fileSpec);

			// Let's attempt to compile to see if it is really a script....
			tempScript = ScriptCompiler.compileScriptFile( file, content );
		}
		// Compiling and this check happen before the VM null check, so a file that fails to
		// compile shows the dialog even when no VM is registered.
		if (tempScript < 1) {
			OclipsePlugin.showErrorDialog("Run Script", "Could not compile the script.");
			return;
		}
		// Copied into a final local so the anonymous Job can capture it.
		final long script = tempScript;

		if ( vm != null ) {
			Job job = new Job( "Run Script" ) {
				@Override
				protected IStatus run( IProgressMonitor monitor ) {
					IStatus status = Status.OK_STATUS;
					// Two units: one is reported before the run and one after, so progress goes
					// from half to full.
					monitor.beginTask( "Run Script Feature", 2 );
					monitor.worked( 1 );
					// Starts as an empty array so the finally block always has an array to
					// release, even when args is null.
					long[] scriptArgs = new long[0];
					try {
						if (args != null) {
							scriptArgs = getArgValues( vm, args );
						}
						// The file's breakpoints are pushed to the VM before the run starts, so
						// they are already in place for the first line; a CoreException here skips
						// the run and yields an error status.
						setOutstandingBreakpoints(vm, script, file);
						IBreakpointManager breakpointMgr = DebugPlugin.getDefault().getBreakpointManager();
						vm.runScript( script, scriptArgs, breakpointMgr.isEnabled() ? breakOnEntry : false );
					} catch ( RemoteException rx ) {
						VMRegistry.getInstance().checkVitality(vm);
						status = new Status( IStatus.ERROR, OclipsePlugin.getID(),
								"Unable to run script file", rx );

					} catch (CoreException cx) {
						status = new Status( IStatus.ERROR, OclipsePlugin.getID(),
								"Unable to run script file", cx );
					} finally {
						try {
							vm.deleteValues( scriptArgs );
						} catch ( RemoteException e ) {
							VMRegistry.getInstance().checkVitality(vm);
							OclipsePlugin.log( e );
						}
					}
					monitor.worked( 1 );
					monitor.done();
					return status;
				}
			};
			job.schedule();
		}
	}

	/**
	 * Array form of getArgumentKOSValues: handle i belongs to args[i].
	 */
	public static long[] getArgValues( IOScriptVM vm, String[] args ) throws RemoteException {
		if ( args == null ) {
			return new long[0];
		}
		long[] scriptArgs = new long[args.length];
		for ( int i = 0; i < args.length; i++ ) {
			scriptArgs[i] = vm.stringToValue( args[i] );
		}
		return scriptArgs;
	}
	
	/*
	 * Add all breakpoints that are set in the current file to the script
	 */
	private static void setOutstandingBreakpoints(IOScriptVM vm, long script, IFile file)
			throws CoreException, RemoteException {

		IBreakpointManager breakpointMgr = DebugPlugin.getDefault().getBreakpointManager();
		IDebugTarget [] targets = DebugPlugin.getDefault().getLaunchManager().getDebugTargets();
		// Takes the first OScript debug target among all launched targets; if there is none, no
		// breakpoints are sent and the run proceeds without them.
		IDebugTarget target = Arrays.stream(targets).filter(t -> t instanceof OScriptDebugTarget).findFirst()
				.orElse(null);
		if (target instanceof OScriptDebugTarget) {
			OScriptVMBreakpointManager vmBreakpointManager =
					OScriptVMBreakpointManager.getInstance((OScriptDebugTarget) target);
			// DEPTH_ZERO limits the search to markers on this file itself, and true includes
			// marker subtypes.
			IMarker[] markers = file.findMarkers(OScriptLineBreakpoint.MARKER_TYPE, true, IResource.DEPTH_ZERO);
			List<IStatus> results = new ArrayList<>();
			Arrays.stream(markers).map(marker -> breakpointMgr.getBreakpoint(marker))
					.forEach( breakpoint -> {
						try {
							// A breakpoint is sent only if it is enabled itself and the manager is
							// enabled; any other breakpoint is skipped without a status.
							if (breakpoint.isEnabled() && breakpointMgr.isEnabled()) {
								vmBreakpointManager.setBreakpoint(breakpoint);
							}
						} catch (CoreException e) {
							// Failures are collected so the remaining breakpoints are still tried;
							// with three markers and one failure, two are set and one
							// CoreException with one child status is thrown after the loop.
							results.add(e.getStatus());
						}
					});
			if (results.size() > 0) {
				MultiStatus status = new MultiStatus(OclipsePlugin.getID(), IStatus.ERROR,
						results.toArray(new IStatus[results.size()]), "Failed to set one or more breakpoints.", null);
				throw new CoreException(status);
			}
		}
	}
	public static long runScriptWithReturn(IOScriptVM vm, String script) throws RemoteException {
		return runScriptWithReturn(vm, script, null);
	}
	
	public static long runScriptWithReturn(IOScriptVM vm, String script, long [] args) throws RemoteException {
		// The source is compiled on the VM into a script handle, which the finally block deletes
		// after the run returns or fails.
		long aScript = vm.compileScript(script, null, new NoopCompilerListener());
		long retVal;
		try {
			// The value returned by the VM goes back to the caller; only the script handle is
			// deleted here.
			retVal = vm.runScript(aScript, args, false);
		} 
		catch (RemoteException rx) {
			// The original exception is rethrown after the check, so callers still see the remote
			// failure.
			VMRegistry.getInstance().checkVitality(vm);
			throw rx;
		} 
		finally {
			vm.deleteValues( new long [] { aScript });
		}
		return retVal;
	}
}
