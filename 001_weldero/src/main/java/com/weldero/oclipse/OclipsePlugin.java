package com.weldero.oclipse;

import com.weldero.cside.diag.OscriptWorkspace;
import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.IHLogger;
import com.weldero.oclipse.debug.LaunchUtil;
import com.weldero.oclipse.debug.ui.breakpoints.BreakpointSaveParticipant;
import com.weldero.oclipse.filesystem.scriptfeature.ScriptFeatureFileManager;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.perspective.OScriptPerspective;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.prefs.Preferences;

/**
 * Eclipse UI plugin for the bundle whose ID is getID(). It is reachable statically through
 * sInstance while the bundle is started.
 */
public class OclipsePlugin extends AbstractUIPlugin
{

	/**
	 * The singleton instance of the plugin
	 */
	private static OclipsePlugin sInstance;

	/**
	 * Is the plugin interactive or not
	 */
	private boolean fInteractive = true;

	/**
	 * Context activation made at start for an OScript perspective already showing
	 */
	private IContextActivation fStartActivation;

	public OclipsePlugin()
	{
		// Published in the constructor so the static getDefault() and log() helpers work as soon
		// as the instance exists.
		sInstance = this;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception
	{
		// The base start runs first, before any preference store, log or workbench access below.
		super.start(context);

		OscriptWorkspace ws = OscriptWorkspace.getWorkSpace(true);
		System.out.println(ws.getWorkSpaceLocation());
		System.out.println(ws.getPluginDir());

		// The log directory and levels are set before the first HLogger write, the start banner
		// below.
		HLogger.setLogDir(ws.getPluginDir());
		// A stored level must be a LogLevel constant name, because valueOf throws on any other
		// string and that aborts start.
		String level = getPreferenceStore().getString("cside.pref.loglevel.console");
		if (level != null)
			HLogger.setConsoleLogLevel(IHLogger.LogLevel.valueOf(level));

		level = getPreferenceStore().getString("cside.pref.loglevel.file");
		if (level != null)
			HLogger.setFileLogLevel(IHLogger.LogLevel.valueOf(level));
		HLogger.getLogger().lograw("---------------------------------------------------------OclipsePlugin.start-------------------------------------------\n",null);
		// Register the breakpoint save participant and restore saved script feature breakpoints
		BreakpointSaveParticipant saveParticipant = BreakpointSaveParticipant.getInstance();
		// addSaveParticipant returns the state saved in the last session under this ID, or null if
		// there is none.
		ISavedState lastState = ResourcesPlugin.getWorkspace().addSaveParticipant(
				OclipsePlugin.getID(), saveParticipant);
		// With no saved state, for example on the first run, there are no script feature
		// breakpoints to restore.
		if (lastState != null)
		{
			saveParticipant.readScriptFeatureBreakpoints(lastState);
		}

		// Listen for the workbench shutting down, to save script feature data if necessary
		PlatformUI.getWorkbench().addWorkbenchListener(ScriptFeatureFileManager.getInstance());
		
		// Dump the persistent properties of every source project
		for (IProject ossProject : ws.getSourceProjects())
		{
			ws.dumpPersistentProperties(ossProject);
		}

		// There may be no active window this early. Then no context is activated here, and
		// addPerspectiveListener adds nothing.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Enable keys for oscript perspective
		if(window!=null){
			IWorkbenchPage page = window.getActivePage();
			if(page!=null){
				IPerspectiveDescriptor perspective = page.getPerspective();
				// This covers an OScript perspective already showing at start. The listener only
				// reacts to later perspective changes.
				if(perspective!=null && perspective.getId().equals(OScriptPerspective.ID)){
					IContextService ctxService = window.getService(IContextService.class);
					fStartActivation = ctxService.activateContext("com.weldero.oclipse.ui.contexts.oscriptScope");
				}
			}
		}
		addPerspectiveListener();
		if (ws.getServerProjects().length == 1) // we register model listener only if we have only one serverproject else it may conflict with other passive server projects
		{
			// Listen for model elements getting added to the workspace
			OScriptModelManager.getOScriptModel().addOScriptElementListener(saveParticipant);
		}
	}

	/**
	 * Adds a IPerspectiveListener to enable keys for certain perspective
	 */
	private void addPerspectiveListener() {
		// The listener goes only on the window active at start. Windows opened later get none.
		final IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if(w!=null){
			w.addPerspectiveListener(new PerspectiveAdapter(){
				// Keeps the last activation so deactivation removes exactly that one.
				private IContextActivation fActivation = fStartActivation;
				
				@Override
				public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
					if(perspective.getId().equals(OScriptPerspective.ID)){
						IContextService ctxService = w.getService(IContextService.class);
						fActivation = ctxService.activateContext("com.weldero.oclipse.ui.contexts.oscriptScope");
					}
					super.perspectiveActivated(page, perspective);
				}
				@Override
				public void perspectiveDeactivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
					// A deactivation before any activation in this listener does nothing.
					if(perspective.getId().equals(OScriptPerspective.ID) && fActivation!=null){
						fActivation.getContextService().deactivateContext(fActivation);
					}
					super.perspectiveDeactivated(page, perspective);
				}
			});
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception
	{
		// Cleared first, so static log calls made during stop go to System.err instead of this
		// plugin's log.
		sInstance = null;
		// Running VM targets are ended before the bundle itself stops.
		LaunchUtil.terminateAllVMTargetForProjects();
		super.stop(context);
	}

	/**
	 * Returns the singleton instance of the plugin
	 * 
	 * @return the singleton instance
	 */
	public static OclipsePlugin getDefault()
	{
		return sInstance;
	}

	/**
	 * Returns the active page
	 * 
	 * @return the active page
	 */
	public static IWorkbenchPage getActivePage()
	{
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		return (window == null) ? null : window.getActivePage();
	}

	/**
	 * Returns the active workbench window
	 * 
	 * @return the active workbench window
	 */
	public static IWorkbenchWindow getActiveWorkbenchWindow()
	{
		IWorkbench workbench = PlatformUI.getWorkbench();
		return workbench.getActiveWorkbenchWindow();
	}

	/**
	 * Returns the active workbench shell
	 * 
	 * @return the active workbench shell
	 */
	public static Shell getActiveWorkbenchShell()
	{
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		return (window == null) ? null : window.getShell();
	}

	/**
	 * Returns this plugin's ID.
	 * 
	 * @return this plugin's id
	 */
	public static String getID()
	{
		// This ID keys the save participant, the preference node, the debug options, bundle lookup
		// and every logged Status.
		return "com.weldero.cside";
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path
	 * 
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path)
	{
		return AbstractUIPlugin.imageDescriptorFromPlugin(getID(), path);
	}

	/**
	 * Registers an image with an image registry so that it can be shared and reused.
	 * 
	 * @param imagePath the image file path
	 * @return an image instance
	 */
	public Image getSharedImage(String imagePath)
	{
		// The registry key is the ID followed by the path, e.g. "com.weldero.cside" +
		// "icons/x.gif". The registry owns the image, so callers must not dispose it.
		String key = getID() + imagePath;
		ImageRegistry imageRegistry = getImageRegistry();
		Image retval = imageRegistry.get(key);
		// If the descriptor is missing or image creation fails, null is returned and nothing is
		// cached, so the next call tries again.
		if (retval == null)
		{
			ImageDescriptor descriptor = getImageDescriptor(imagePath);
			if (descriptor != null)
			{
				retval = descriptor.createImage();
				if (retval != null)
				{
					imageRegistry.put(key, retval);
				}
			}
		}

		return retval;
	}

	/**
	 * Returns the URL (file path) for this plugin bundle.
	 * 
	 * @return the URL path on the file system or null if it can't be resolved
	 */
	public static URL getLocation()
	{
		URL location = null;
		Bundle bundle = Platform.getBundle(getID());

		if (bundle != null)
		{
			// Resolves the bundle root entry to a local URL. Returns null if the bundle is not
			// installed or resolving fails; that failure is logged.
			URL bundleURL = bundle.getEntry("/"); //$NON-NLS-1$
			if (bundleURL != null)
			{
				try
				{
					location = FileLocator.resolve(bundleURL);
				}
				catch (IOException ioe)
				{
					OclipsePlugin.log(ioe);
				}
			}
		}

		return location;
	}

	/**
	 * Is the plugin interactive
	 * 
	 * @return true of false
	 */
	public boolean isInteractive()
	{
		return fInteractive;
	}

	/**
	 * Sets whether or not the plugin is interactive.
	 * 
	 * @param enable the new interactive-ness setting
	 */
	public void setInteractive(boolean enable)
	{
		fInteractive = enable;
	}

	/**
	 * Log an IStatus
	 * 
	 * @param status the status to be logged
	 */
	public static void log(IStatus status)
	{
		if (sInstance == null)
		{
			// Corner case where this method is called before our instance was created
			System.err.println(status);
			return;
		}

		assert status != null;
		try
		{
			// Each status goes to both the Eclipse log and the HLogger debug output.
			getDefault().getLog().log(status);
			HLogger.getLogger().debug("%s",status);
		}
		catch (Throwable t)
		{
			// Any failure while writing falls back to stderr and never reaches the caller.
			HLogger.getLogger().error(t);
			System.err.println("Could not write to Oclipse plugin log:"); //$NON-NLS-1$
			t.printStackTrace();

			System.err.println("Log message data:"); //$NON-NLS-1$
			System.err.println(status);
		}
	}

	public static void log(String message)
	{
		log(new Status(IStatus.INFO, getID(), IStatus.OK, message, null));
		HLogger.getLogger().trace(4,message,null);
	}

	/**
	 * Log a Throwable
	 * 
	 * @param t the throwable to be logged
	 */
	public static void log(Throwable t)
	{
		// t must not be null. A null message falls through to the class name in logError.
		logError(t.getMessage(), t);
		HLogger.getLogger().error(4, t);
	}

	/**
	 * Log an error message with its cause
	 * 
	 * @param message the message to be logged; the throwable's class name is used if null
	 * @param t the cause
	 */
	public static void logError(String message, Throwable t)
	{
		// With a null message, the text becomes the class name, e.g. "java.io.IOException".
		String msg = (message == null) ? t.getClass().getName() : message;
		log(new Status(IStatus.ERROR, getID(), IStatus.OK, msg, t));
		HLogger.getLogger().error(4, t);

	}

	/**
	 * Log a warning message
	 * 
	 * @param message the message to be logged
	 */
	public static void logWarning(String message)
	{
		log(new Status(IStatus.WARNING, getID(), IStatus.OK, message, null));
		HLogger.getLogger().warn(4, message, new Object[0]);

	}

	/**
	 * Log an error message
	 * 
	 * @param message the message to be logged
	 */
	public static void logError(String message)
	{
		log(new Status(IStatus.ERROR, getID(), IStatus.OK, message, null));
		HLogger.getLogger().error(4, message, new Object[0]);
	}

	/**
	 * Log a Throwable and show it in an error dialog
	 * 
	 * @param t the throwable to be logged
	 */
	public static void logAndShowError(Throwable t)
	{
		logAndShowError(null, null, t);

	}

	/**
	 * Log an error message and show it in an error dialog
	 * 
	 * @param message the message to be logged
	 */
	public static void logAndShowError(String message)
	{
		logAndShowError(null, message, null);
	}

	/**
	 * Log an error message with its cause and show it in an error dialog
	 * 
	 * @param message the message to be logged
	 * @param t the cause
	 */
	public static void logAndShowError(String message, Throwable t)
	{
		logAndShowError(null, message, t);
	}

	/**
	 * A null title becomes "Error". With both message and t null, a generic text is shown and
	 * nothing is logged. With only t, its localized message is used, or a generic text if that is
	 * null or empty.
	 */
	public static void logAndShowError(String title, String message, Throwable t)
	{
		String dialogTitle;
		String dialogMessage;
		if (title == null)
		{
			dialogTitle = "Error"; //$NON-NLS-1$
		}
		else
		{
			dialogTitle = title;
		}
		// Anything thrown while logging or showing the dialog is dropped, so callers never fail
		// here.
		try
		{
			if (t != null)
			{
				log(t);
			}
			if (message != null)
			{
				// An explicit message is logged as well as the throwable.
				logError(message);
			}
			else if (t == null)
			{
				message = "An unknown error has occurred."; //$NON-NLS-1$
			}
			else
			{
				message = t.getLocalizedMessage();
				if (message == null || message.equals("")) //$NON-NLS-1$
				{
					message = "An error has occurred.  See the error log for details."; //$NON-NLS-1$
				}
			}
			dialogMessage = message;
			showErrorDialog(dialogTitle, dialogMessage);
		}
		catch (Throwable ignored)
		{
		}
	}

	/**
	 * Display a warning dialog with the specified message.
	 * 
	 * @param title the title to use for the dialog
	 * @param message the message to show in the dialog
	 */
	public static void showWarningDialog(final String title, final String message)
	{
		// getCurrent() is null off the UI thread.
		final Display disp = Display.getCurrent();
		if (disp == null)
		{ // not running on the UI thread
			// syncExec blocks the calling thread until the warning is closed. The info and error
			// variants use asyncExec and return at once.
			Display.getDefault().syncExec(new Runnable()
			{
				public void run()
				{
					// Off the UI thread, the dialog is parented to a new Shell on the default
					// display.
					Shell shell = new Shell(Display.getDefault());
					try
					{
						MessageDialog.openWarning(shell, title, message);
					}
					finally
					{
						shell.dispose();
					}
				}
			});
		}
		else
		{
			MessageDialog.openWarning(disp.getActiveShell(), title, message);
		}
	}

	/**
	 * Display an info dialog with the specified message.
	 * 
	 * @param title the title to use for the dialog
	 * @param message the message to show in the dialog
	 */
	public static void showInfoDialog(final String title, final String message)
	{
		final Display disp = Display.getCurrent();
		if (disp == null)
		{
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run()
				{
					Shell shell = new Shell(Display.getDefault());
					try
					{
						MessageDialog.openInformation(shell, title, message);
					}
					finally
					{
						shell.dispose();
					}
				}
			});
		}
		else
		{
			MessageDialog.openInformation(disp.getActiveShell(), title, message);
		}
	}

	/**
	 * Display an error dialog with the specified message.
	 * 
	 * @param title the title to use for the dialog
	 * @param message the message to show in the dialog
	 */
	public static void showErrorDialog(final String title, final String message)
	{
		final Display disp = Display.getCurrent();
		if (disp == null)
		{ // not running on the UI thread
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run()
				{
					// The default display's active shell may be null, in which case the dialog has
					// no parent.
					MessageDialog.openError(Display.getDefault().getActiveShell(), title, message);
				}
			});
		}
		else
		{
			MessageDialog.openError(disp.getActiveShell(), title, message);
		}
	}

	/**
	 * Display an error dialog with the specified message. The title of the dialog will be "Error".
	 * 
	 * @param message the message to show in the dialog
	 */
	public static void showErrorDialog(String message)
	{
		showErrorDialog("Error", message); //$NON-NLS-1$
	}

	public static void trace(String message)
	{
		HLogger.getLogger().trace(4,message,new Object[0]);
		OclipsePlugin plugin = OclipsePlugin.getDefault();
		if (plugin != null)
		{
			// Prints when the DEBUG system property is set or the plugin is debugging. It also
			// writes to the error log only if the "/debug/errorlog" option is "true". Before
			// start, only HLogger receives the message.
			if (System.getProperty("DEBUG") != null || plugin.isDebugging()) //$NON-NLS-1$
			{
				System.out.println(message);
				if (Boolean.parseBoolean(Platform.getDebugOption(OclipsePlugin.getID()
						+ "/debug/errorlog"))) //$NON-NLS-1$
				{
					log(message);
				}
			}
		}
	}

	public static void traceOSXC(String message)
	{
		HLogger.getLogger().trace(4,message,new Object[0]);
		// Unlike trace, there is no null check: this must only be called while the plugin is
		// started. print adds no newline, so the message carries its own.
		if (OclipsePlugin.getDefault().isDebugging()
				&& Boolean.parseBoolean(Platform.getDebugOption(OclipsePlugin.getID()
						+ "/debug/osxc"))) //$NON-NLS-1$
		{
			System.out.print(message);
			if (Boolean.parseBoolean(Platform.getDebugOption(OclipsePlugin.getID()
					+ "/debug/errorlog"))) //$NON-NLS-1$
			{
				log(message);
			}
		}
	}

	public static void traceWLC(String message)
	{
		HLogger.getLogger().trace(4,message,new Object[0]);
		// Same preconditions as traceOSXC, gated by the "/debug/wlc" option.
		if (OclipsePlugin.getDefault().isDebugging()
				&& Boolean.parseBoolean(Platform.getDebugOption(OclipsePlugin.getID()
						+ "/debug/wlc"))) //$NON-NLS-1$
		{
			System.out.print(message);
			if (Boolean.parseBoolean(Platform.getDebugOption(OclipsePlugin.getID()
					+ "/debug/errorlog"))) //$NON-NLS-1$
			{
				log(message);
			}
		}
	}

	/**
	 * Reads the instance-scope node under getID() and returns defaultVal when the key is absent.
	 */
	public static String getWorkspacePref(String key, String defaultVal)
	{
		Preferences instanceNode =
				InstanceScope.INSTANCE.getNode(getID());
		return instanceNode.get(key, defaultVal);
	}

	public static void setWorkspacePref(String key, String value)
	{
		// A null value is ignored and any stored value is kept.
		if (value != null)
		{
			Preferences instanceNode =
					InstanceScope.INSTANCE.getNode(getID());
			instanceNode.put(key, value);
		}
	}
	
	public static Version getVersion()
	{
		// Requires a started plugin, since getDefault() is null otherwise.
		Version version = getDefault().getBundle().getVersion();
		HLogger.getLogger().debug("version of Oclipse Bundle  "+version);
		return version;
	}
}
