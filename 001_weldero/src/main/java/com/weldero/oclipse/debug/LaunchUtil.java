/*
 * Finds or creates the debug launch configuration for a project and launches it, and locates or
 * terminates running OScript debug targets. launchVMDebugTarget reads the launch name from the
 * project properties. If none is stored it generates one and saves it back. It looks up a
 * configuration of the cside launch type with that name, creating and saving one if none exists,
 * then launches it in debug mode unless a live target already uses that name. The other methods
 * scan the launch manager's launches or debug targets by configuration name or by server project.
 */
package com.weldero.oclipse.debug;

import com.weldero.cside.diag.OscriptWorkspace;
import com.weldero.oclipse.LivelinkProjectProperties;
import com.weldero.oclipse.OclipseConstants;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.OScriptModelManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.ui.DebugUITools;

public class LaunchUtil {
	/**
	 * Start the vm in debug mode for the specified project
	 * 
	 * @param project the project to launch in debug mode
	 * @param monitor monitor for the launch operation
	 * @throws CoreException if a problem happens within the launch operation
	 */
	public static ILaunch launchVMDebugTarget(IProject project, IProgressMonitor monitor) throws CoreException {
		// An IOException while reading the project properties is logged and rethrown as an ERROR
		// CoreException; an IOException while storing the generated name is caught inside and only
		// logged.
		try {
			ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();

			LivelinkProjectProperties properties = LivelinkProjectProperties.getInstance(project);
			ILaunchConfiguration oscriptConfig = null;
			// get the lauch name property from the
			// project, or create a new one.

			String launchName = properties.getProperty("launchName", null);
			boolean persistLaunchName = false;
			// With no stored name, the launch manager derives a name from the project name, and
			// the name is marked for saving so later calls find the same configuration.
			if (launchName == null) {
				// NOTE: it is possible that we create a name here that another project is already using, but lets not worry about
				// that possibility. i don't think it breaks vital typical use cases ...
				persistLaunchName = true;
				launchName = lm.generateLaunchConfigurationName(project.getName());
			}
			ILaunchConfigurationType configType = lm.getLaunchConfigurationType("com.weldero.csideLaunchConfigurationType");

			// find a matching launch config
			//
			String fLaunchName = launchName;
			Stream<ILaunchConfiguration> configs = Arrays.stream(lm.getLaunchConfigurations(configType));
			// If several configurations share the name, findAny may return any of them.
			oscriptConfig = configs.filter(c -> c.getName().equals(fLaunchName)).findAny().orElse(null);
			// no configuration with that name yet: create new config
			if (oscriptConfig == null && properties != null) {
				// A null container makes the working copy a local configuration rather than a file
				// in the workspace.
				ILaunchConfigurationWorkingCopy wc = configType.newInstance(null, launchName);

				// write the config & save
				wc.setAttribute("project", project.getName());
				// Both paths are built from the location of the project's OT home container, so
				// that container must resolve to a filesystem location.
				wc.setAttribute("startupScript", properties.getOTHomeContainer().getLocation()
						.append("ide_startup.lxe").toOSString());
				wc.setAttribute("configurationFile", properties.getOTHomeContainer().getLocation()
						.append(OclipseConstants.DEFAULT_CONFIGURATION_FILE).toOSString());
				wc.setAttribute("breakAtStartup", false);
				wc.setAttribute(DebugPlugin.ATTR_PROCESS_FACTORY_ID, "com.weldero.oclipse.debug.OScriptProcessFactory");

				oscriptConfig = wc.doSave();
			}

			// A failed store is only logged and the launch still proceeds, so the next call
			// generates and tries to save a name again.
			if (persistLaunchName && properties != null) {
				try {
					properties.setProperty("launchName", launchName);
					properties.store();
				} catch (IOException e) {
					OclipsePlugin.logError("Error saving VM launch information.", e);
				}
			}

			// The configuration is launched only when no non-terminated debug target carries this
			// configuration name.
			if (oscriptConfig != null && !isTargetAlreadyRunning(lm, oscriptConfig.getName())) {
				// A still-registered earlier launch with the same configuration name is removed
				// first, so the launch manager keeps one entry per name.
				ILaunch launch = getRegisteredLaunch(oscriptConfig.getName());
				if(launch != null) {
					DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
				}
				// make sure we get the perspective ...
				DebugUITools.getLaunchPerspective(configType, ILaunchManager.DEBUG_MODE);
				launch = oscriptConfig.launch(ILaunchManager.DEBUG_MODE, monitor);
				return launch;
			} else {
				OclipsePlugin.log(String.format("Cannot launch '%s' - already running", oscriptConfig.getName()));
			}

		} catch (IOException e) {
			OclipsePlugin.logError("Could not read the project properties file.", e);
			throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(), "Could not read the project properties file.", e));
		}

		// Reached when the target was already running and nothing was launched.
		return null;
	}
	
	/**
	 * Returns the first registered launch whose configuration name equals the given name, or null;
	 * launches without a configuration are skipped.
	 */
	public static ILaunch getRegisteredLaunch(String launchConfigurationName) {
		ILaunch launch = null;
		
		ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
		for (ILaunch l : launches) {
			if(l.getLaunchConfiguration() != null && l.getLaunchConfiguration().getName().equals(launchConfigurationName)){
				launch = l;
				break;
			}
		}
		
		return launch;
	}
	
	
	public static void terminateAllVMTargetForProjects() throws CoreException {
		IProject[] serverProjects = OscriptWorkspace.getWorkSpace().getServerProjects();
		for (IProject project : serverProjects) {
			// Closed server projects are skipped.
			if(project.isOpen()) {
				terminateVMTargetForProject(project);
			}
		}
	}
	
	public static void terminateVMTargetForProject(IProject project) throws CoreException{
		IDebugTarget vmTarget = getVMTargetForProject(project);
		// Nothing happens when no target is found or it has already terminated.
		if (vmTarget != null && vmTarget.isTerminated() == false) {
			vmTarget.terminate();
		}
	}

	/**
	 * Only the first target whose configuration name matches is examined; the result is whether
	 * that target is not terminated, and targets without a configuration are ignored.
	 */
	public static boolean isTargetAlreadyRunning(ILaunchManager lm, String launchName) throws DebugException {
		boolean targetAlreadyRunning = false;
		IDebugTarget[] targets = lm.getDebugTargets();
		for (IDebugTarget thisTarget : targets) {
			ILaunchConfiguration launchConfiguration = thisTarget.getLaunch().getLaunchConfiguration();
			if (launchConfiguration != null) {
				String thisLaunchName = launchConfiguration.getName();
				if (thisLaunchName.equals(launchName)) {
					if (thisTarget.isTerminated() == false) {
						targetAlreadyRunning = true;
					}
					break;
				}
			}
		}
		return targetAlreadyRunning;
	}
	
	public static IDebugTarget getVMTargetForProject(IProject project) throws CoreException {
		ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
		IDebugTarget[] targets = lm.getDebugTargets();
		IDebugTarget vmTarget = null;
		// The project is first resolved to its server's project, so any project sharing that
		// server maps to the same target; only OScriptDebugTarget instances are compared, and the
		// first match or null is returned.
		IOScriptServer server = OScriptModelManager.getOScriptServer(project);
		IProject serverProject = server.getEclipseProject();
		for (IDebugTarget thisTarget : targets) {
			if (thisTarget instanceof OScriptDebugTarget &&
					serverProject.equals(((OScriptDebugTarget) thisTarget).getProject())) {
				vmTarget = thisTarget;
				break;
			}
		}
		return vmTarget;
	}
}
