package com.weldero.oclipse.ui.wizard.project;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.LaunchUtil;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.impl.OScriptLaunchJob;
import com.weldero.oclipse.startup.ISourceFolderScannerListener;
import com.weldero.oclipse.startup.SourceFolderScanner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The sample of stubs/ in the test workspace, made as the New OScript Project wizard makes it: a
 * server home from stubs/make-home.sh (the stubs must be built), a server project linked to it and
 * a source project holding the sample's modules. start launches the engine stand-in and waits until
 * the server model is built. While it exists, the workspace does not build by itself and dialogs
 * that open are closed.
 */
public final class SampleServer
{
	/**
	 * Closes the dialogs that open while a sample exists, also inside the event loops of others.
	 */
	private static final Runnable CLOSER = new Runnable()
	{
		@Override
		public void run()
		{
			for (Shell shell : Display.getCurrent().getShells())
			{
				if (shell.getData() instanceof Dialog)
				{
					shell.close();
				}
			}
			Display.getCurrent().timerExec(200, this);
		}
	};

	/**
	 * The folder of the repository, which holds stubs/.
	 */
	public final Path repo;
	public final Path home;
	public final IProject server;
	public final IProject source;

	public SampleServer(String name) throws Exception
	{
		Display.getCurrent().timerExec(200, CLOSER);
		setAutoBuilding(false);
		Path folder = new File("").getAbsoluteFile().toPath();
		while (!Files.exists(folder.resolve("stubs/make-home.sh")))
		{
			folder = folder.getParent();
		}
		repo = folder;
		home = Files.createTempDirectory(name);
		Process make = new ProcessBuilder("sh", repo.resolve("stubs/make-home.sh").toString(), home.toString())
				.inheritIO().start();
		if (make.waitFor() != 0)
		{
			throw new IllegalStateException("stubs/make-home.sh failed");
		}
		OclipsePlugin.getDefault().getPreferenceStore().setValue("oscript.pref.loadvmonstartup", false);
		// A launch that suspends asks nothing about the Debug perspective: a question asked after the
		// sample is closed would wait for an answer
		DebugUITools.getPreferenceStore().setValue("org.eclipse.debug.ui.switch_perspective_on_suspend", MessageDialogWithToggle.NEVER);
		ProjectCreationPage page = page(name, home);
		ServerProjectMaker serverMaker = new ServerProjectMaker(page);
		serverMaker.execute(null);
		server = serverMaker.getProject();
		SourceProjectMaker sourceMaker = new SourceProjectMaker(server, page);
		sourceMaker.execute(null);
		source = sourceMaker.getProject();
		Path from = repo.resolve("stubs/sample/srcmodules");
		try (Stream<Path> files = Files.walk(from))
		{
			for (Path f : (Iterable<Path>) files::iterator)
			{
				Path to = source.getFolder("srcmodules").getLocation().toFile().toPath().resolve(from.relativize(f).toString());
				if (!Files.isDirectory(to))
				{
					Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		source.refreshLocal(IResource.DEPTH_INFINITE, null);
	}

	/**
	 * Launches the engine as the model does at startup, and waits until the model is built and
	 * its source folders are scanned.
	 */
	public void start()
	{
		boolean[] scanned = { false };
		ISourceFolderScannerListener listener = () -> scanned[0] = true;
		SourceFolderScanner.addListener(listener);
		new OScriptLaunchJob(OScriptModelManager.getOScriptServer(server)).schedule();
		try
		{
			waitFor(() -> scanned[0]);
		}
		finally
		{
			SourceFolderScanner.removeListener(listener);
		}
	}

	public void close() throws Exception
	{
		ILaunchManager launches = DebugPlugin.getDefault().getLaunchManager();
		ILaunch launch = LaunchUtil.getRegisteredLaunch(server.getName());
		if (launch != null)
		{
			launch.terminate();
			waitFor(launch::isTerminated);
			launches.removeLaunch(launch);
			launch.getLaunchConfiguration().delete();
		}
		source.delete(true, true, null);
		server.delete(true, true, null);
		IOScriptModel model = OScriptModelManager.getOScriptModel();
		waitFor(() -> model.getProject(source) == null && model.getServer(server) == null);
		Display.getCurrent().timerExec(-1, CLOSER);
		setAutoBuilding(true);
		OclipsePlugin.getDefault().getPreferenceStore().setToDefault("oscript.pref.loadvmonstartup");
		delete(home);
	}

	/**
	 * The New OScript Project wizard's page as a user fills it in: the name, the server home and
	 * the default location.
	 */
	static ProjectCreationPage page(String name, Path home)
	{
		return new ProjectCreationPage(name)
		{
			@Override
			public String getProjectName()
			{
				return name;
			}

			@Override
			public String getOTHome()
			{
				return home.toString();
			}

			@Override
			public boolean useDefaults()
			{
				return true;
			}
		};
	}

	/**
	 * Deletes a folder with all it holds.
	 */
	static void delete(Path folder) throws IOException
	{
		try (Stream<Path> files = Files.walk(folder))
		{
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/**
	 * Tests build when they mean to: builds that start by themselves would race with theirs.
	 */
	private static void setAutoBuilding(boolean on) throws CoreException
	{
		IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
		description.setAutoBuilding(on);
		ResourcesPlugin.getWorkspace().setDescription(description);
	}

	/**
	 * Runs the event loop until done holds, for at most a minute.
	 */
	public static void waitFor(BooleanSupplier done)
	{
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 60000;
		try
		{
			while (!done.getAsBoolean())
			{
				if (System.currentTimeMillis() > end)
				{
					throw new AssertionError("timed out");
				}
				if (!display.readAndDispatch())
				{
					Thread.sleep(20);
				}
			}
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}
}
