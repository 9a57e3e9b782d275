package com.weldero.oclipse.builder.weblingo;

import com.weldero.cside.diag.OscriptWorkspace;
import com.weldero.cside.util.ResourceUtils;
import com.weldero.cside.util.XlateProperties;
import com.weldero.cside.util.XlatePropertyFileManager;
import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.OclipseUtils;
import com.weldero.oclipse.builder.Messages;
import com.weldero.oclipse.builder.OmniBuilder;
import com.weldero.oclipse.debug.ui.breakpoints.WebLingoLineBreakpoint;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptProject;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.compiler.ScriptCompiler;
import com.weldero.oscript.compiler.WeblingoCompiler;
import com.weldero.oscript.weblingo.WeblingoConverter;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;

@SuppressWarnings("javadoc")
public class WeblingoAndSupportBuilder extends IncrementalProjectBuilder
{
	/**
	 * The builder id that we need to match in the plugin.xml declaration for this builder.
	 */
	public static final String BUILDER_ID = OclipsePlugin.getID() + ".weblingoAndSupportBuilder"; //$NON-NLS-1$

	/**
	 * The default locale of files that are put into the help folders that are not in a <locale> sub folder.
	 * On the server these will be moved into /_<locale>/<moduleName>/
	 */
	private final static String DEFAULT_HELP_LOCALE = "_en_US"; //$NON-NLS-1$

	private final static QualifiedName SESSION_PROP_WEBLINGO_TARGET_PATH = new QualifiedName(OclipsePlugin.getID(), "weblingo.target.path"); //$NON-NLS-1$

	private final static QualifiedName SESSION_PROP_WEBLINGO_SOURCE_PATH = new QualifiedName(OclipsePlugin.getID(), "weblingo.source.path"); //$NON-NLS-1$

	private final static QualifiedName SESSION_PROP_WEBLINGO_MOD_STAMP = new QualifiedName(OclipsePlugin.getID(), "weblingo.modification.stamp"); //$NON-NLS-1$

	/**
	 * Holds the handle returned by weblingoCompiler.compile for the server copy.
	 */
	private final static QualifiedName SESSION_PROP_WEBSCRIPT = new QualifiedName(OclipsePlugin.getID(), "weblingo.script.ptr"); //$NON-NLS-1$

	/**
	 * Set on the server copy while its WebLingo breakpoints are off because its last compile failed.
	 */
	private final static QualifiedName SESSION_PROP_BREAKPOINTS_OFF = new QualifiedName(OclipsePlugin.getID(), "weblingo.breakpoints.off"); //$NON-NLS-1$

	// cache all the folder to support/ospace folder mappings so we don't have to keep looking for them repeatedly
	private static Map<IOScriptModule, IModuleSupportFolderList> moduleSupportFolders = new HashMap<>();

	/**
	 * Created fresh in every build from the project's VM.
	 */
	private WeblingoCompiler weblingoCompiler;

	private List<String> xlateFilesSynched;

	/**
	 * The OmniBuilder that is using this builder.
	 */
	private final OmniBuilder masterBuilder;

	/**
	 * Constructs the builder with a reference back to the OmniBuilder that is using it
	 * @param omniBuilder The Omni builder that will ultimately build all the OScript/Weblingo source and suppoting folders
	 */
	public WeblingoAndSupportBuilder(OmniBuilder omniBuilder)
	{
		masterBuilder = omniBuilder;
	}

	@Override
	public IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException
	{
		// Reset at the start of every build so the summary lists only this build's files. It is
		// set before the try so the finally block never sees null.
		xlateFilesSynched = new ArrayList<>();

		try
		{
			SubMonitor progress = SubMonitor.convert(monitor, 100);

			IProject eclipseProject = masterBuilder.getProject();
			IResourceDelta delta = masterBuilder.getDelta(eclipseProject);
			IOScriptVM virtualMachine = VMRegistry.getInstance().getVM(eclipseProject);
			// Nothing can be compiled without a VM. The last built state is forgotten and the
			// build returns early.
			if (virtualMachine == null)
			{
				OclipsePlugin.logError(Messages.Build_OScript_Error_NoVM);
				forgetLastBuiltState();
				return null;
			}
			weblingoCompiler = new WeblingoCompiler(virtualMachine);

			if (kind == IncrementalProjectBuilder.FULL_BUILD)
			{
				progress.subTask(Messages.Build_Weblingo_Support_Full_Build);
				fullBuild(eclipseProject, progress.newChild(100));
			}
			else if (kind == IncrementalProjectBuilder.INCREMENTAL_BUILD ||
				kind == IncrementalProjectBuilder.AUTO_BUILD)
			{
				progress.subTask(Messages.Build_Weblingo_Support_Incremental_Build);
				incrementalBuild(eclipseProject, delta, progress.newChild(100));
			}
			else
			{
				// Any other build kind is only logged. Nothing is built, yet the success message
				// below is still logged.
				HLogger.getLogger().error(String.format(
						"Unexpected build kind (%d) during WeblingoAndSupport build of '%s'",  //$NON-NLS-1$
						kind, getProject().getName()));
				
			}
			OclipsePlugin.log(MessageFormat.format(Messages.Build_Weblingo_Support__0__Success, masterBuilder.getProject().getName()));

		}
		finally
		{
			if (xlateFilesSynched.size() != 0)
			{
				String fileList = String.join(", ", xlateFilesSynched); //$NON-NLS-1$
				String message = MessageFormat.format(Messages.Build_Weblingo_Support_Xlate_Synched__0__, fileList);

				OclipsePlugin.log(message);
			}

			if (monitor != null)
			{
				monitor.done();
			}
		}
		// no deltas of other projects are requested
		return null;
	}

	private void incrementalBuild(IProject project, final IResourceDelta delta, final IProgressMonitor monitor) throws
			CoreException
	{
		try
		{
			final SubMonitor progress = SubMonitor.convert(monitor, 1000);

			OclipsePlugin.log(MessageFormat.format(Messages.Build_Weblingo_Support_Incremental_Build__0__, project.getName()));

			delta.accept(new IResourceDeltaVisitor()
			{
				@Override
				public boolean visit(IResourceDelta delta) throws CoreException
				{
					// Each visit reserves two ticks of whatever remains, and newChild(1) takes
					// half of them. Progress keeps moving however many resources the delta holds.
					progress.setWorkRemaining(2);
					if (progress.isCanceled())
					{
						return false;
					}
					IResource resource = delta.getResource();
					IOScriptModule module = getModuleForResource(resource);
					IOScriptModel scriptModel = OScriptModelManager.getOScriptModel();

					// Have to visit new project & if it is not and we don't have a module, its definitely nothing we care about
					IOScriptElement element = scriptModel.getRelatedElement(resource);
					// Projects, source folders and modules are always entered so their children
					// can be checked. Any other resource outside a module is pruned.
					if (resource instanceof IProject || element instanceof ISourceFolder ||
						element instanceof IOScriptModule)
					{
						return true;
					}
					else if (module == null)
					{
						return false;
					}

					if (resource instanceof IFile)
					{
						// Core modules never have their ini copied. After the copy, the cached
						// folder list is reread so later lookups use the new ini mappings.
						if (!module.isCoreModule() && resource.equals(module.getIniFile())
							&& delta.getKind() != IResourceDelta.REMOVED)
						{
							copyIniFile(module, progress.newChild(1));
							try
							{
								IModuleSupportFolderList moduleFolderList = getModuleFolderList(module);
								moduleFolderList.readFromIniFile();
							}
							catch (IOException e1)
							{
								throw new OclipseCoreException(e1);
							}
						}
						else if (isaWebLingoFile(resource, module))
						{
							processWebLingo((IFile) resource, delta.getKind(), progress.newChild(1));
						}
						else if (isPropertyFilePrefSetToWorkspace() && isaPropertyFile((IFile) resource))
						{
							// Names are collected here and logged once in build()'s finally block.
							xlateFilesSynched.add(resource.getName());

							// copy property files from the workspace to the server/ospace folder
							IFolder destinatonFolder = module.getModuleFolder().getFolder().getFolder("ospace"); //$NON-NLS-1$
							if (!destinatonFolder.exists())
							{
								destinatonFolder.create(true, true, null);
							}
							IFile destination = destinatonFolder.getFile(((IFile)resource).getName());
							copy((IFile) resource, destination, progress.newChild(1));
						}
						// We are only concerned about other files that are not folders and have a module
						return false;
					}
					// go down into the tree to see if there are file changes to deal with
					return true;
				}

			});
		}
		finally
		{
			if (monitor != null) { monitor.done(); }
		}
	}

	private boolean isaWebLingoFile(IResource resource, IOScriptModule module)
	{
		// The extension check ignores case. Beyond that, only files whose path starts with the
		// module source's "html" folder count as WebLingo.
		if ("html".equalsIgnoreCase(resource.getFileExtension())) //$NON-NLS-1$
		{

			try
			{
				IFolder sourceFolder = module.getModuleSourceFolder();
				IFolder webLingoFolder = sourceFolder.getFolder("html"); //$NON-NLS-1$
				if (webLingoFolder != null
						&& resource.getFullPath().toString().startsWith(webLingoFolder.getFullPath().toString()))
				{
					return true;
				}
			}
			catch (CoreException e1)
			{
				// A module whose source folder can't be resolved is treated as having no WebLingo
				// files.
				HLogger.getLogger().error("CoreException hit on getModuleSourceFolder(): %s", e1.getMessage()); //$NON-NLS-1$
				return false;
			}
		}
		return false;
	}

	private boolean isaPropertyFile(IFile resource)
	{
		return (XlatePropertyFileManager.getInstance().getLocalXlatePropertyIFiles().contains(resource));
	}

	private boolean isPropertyFilePrefSetToWorkspace()
	{
		// Only an unset, empty or "workspace" value counts as the workspace. Any other value turns
		// off property-file syncing.
		String xlateSources = OclipsePlugin.getDefault().getPreferenceStore().getString("oscript.pref.xlate.source"); //$NON-NLS-1$
		// an unset preference counts as the workspace
		if (xlateSources != null &&
				!xlateSources.equals("") && !xlateSources.equals("workspace")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			return false;
		}
		return true;
	}

	/**
	 * Determines where a single resource should be copied to on the server
	 * given that the build is a full build (i.e. scripts *are* available)
	 * @param source what needs to get built
	 * @return the destination IFile for the resource
	 * @throws CoreException if the module cannot be found
	 */
	public static IFile getDestinationFile(IFile source) throws CoreException
	{
		IOScriptModule module = getModuleForResource(source);
		if (module != null)
		{
			IFolder moduleSourceFolder = module.getModuleSourceFolder();
			// For /p/src/mod/help/a.html with module source /p/src/mod, the relative path is
			// help/a.html. Segment 0, "help", picks the support folder, and a.html is placed
			// inside it.
			IPath relativePath = source.getFullPath().makeRelativeTo(moduleSourceFolder.getFullPath());
			String supportFolderName = relativePath.segment(0);

			IFolder destinationFolder = getDestinationFolder(module, supportFolderName);
			if (destinationFolder == null)
			{
				return null; // not a documented sub folder, there is no where to put it
			}
			relativePath = relativePath.removeFirstSegments(1);
			IFile destinationFile = destinationFolder.getFile(relativePath);
			return destinationFile;
		}
		OclipsePlugin.logError(MessageFormat.format(
				Messages.Build_Weblingo_Support_No_Destination_For__0__, source.getName()));
		return null;
	}

	/**
	 * Locates the destination folder for the resource.
	 * @param module the module that this resource belongs to
	 * @param supportFolderName the unqualified name of the support folder we are after
	 * @return a subfolder of the server's ospace folder
	 * @throws CoreException if things go wrong!
	 */
	public static IFolder getDestinationFolder(IOScriptModule module,
			String supportFolderName) throws CoreException
	{
		// Folder names are lowercased for the ini mapping, so "Help" and "help" map alike. The
		// source folder below is still opened with the name as given.
		String normalizedSupportFolderName = supportFolderName.toLowerCase();
		IModuleSupportFolderList folderList = getModuleFolderList(module);
		IFolder destinationFolder = folderList.getSupportFolder(normalizedSupportFolderName);
		if (destinationFolder == null)
		{
			return null;
		}

		if ("help".equals(normalizedSupportFolderName) || "adminhelp".equals(normalizedSupportFolderName)) //$NON-NLS-1$ //$NON-NLS-2$
		{
			// a little bit of extra work for help and adminhelp
			IFolder moduleSourceFolder = module.getModuleSourceFolder();
			IFolder helpSourceFolder = moduleSourceFolder.getFolder(supportFolderName);

			// Any subfolder in the help source is taken to mean the files are already sorted into
			// locale folders, and those folders are copied as they are.
			boolean hasMultipleLocales = false;
			for (IResource potentialLocalFolder : helpSourceFolder.members())
			{
				if (potentialLocalFolder instanceof IFolder)
				{
					hasMultipleLocales = true;
					break;
				}
			}

			if (!hasMultipleLocales)
			{
				// No locale dirs - meaning help files were not localized,
				// Assign them to the _en_US directory
				IPath helpDestinationPath = new Path(DEFAULT_HELP_LOCALE).append(module.getName());
				destinationFolder = destinationFolder.getFolder(helpDestinationPath);
			}

			return destinationFolder;
		}

		return destinationFolder;
	}

	private void copyIniFile(IOScriptModule module, IProgressMonitor monitor) throws CoreException
	{
		try
		{
			SubMonitor progress = SubMonitor.convert(monitor);
			IFile source = module.getIniFile();
			IFolder destinatonFolder = module.getModuleFolder().getFolder();
			IFile destination = destinatonFolder.getFile(source.getName());

			copy(source, destination, progress.newChild(1));
		}
		finally
		{
			if (monitor != null) { monitor.done(); }
		}
	}

	private void copyPropertyFiles(IOScriptModule module, IProgressMonitor monitor)
	{
		try
		{
			SubMonitor progress = SubMonitor.convert(monitor);
			// copy property files from the workspace to the server/ospace folder
			List <XlateProperties> localXlateFiles = Collections.synchronizedList(XlatePropertyFileManager.getInstance().getLocalXlateProperties());
			synchronized (localXlateFiles) {
				for (XlateProperties thisProp : localXlateFiles)
				{
					IFile source = thisProp.getIFile();
					IFolder moduleSource = module.getModuleSourceFolder();
					// only copy the xlate files that live under this module's source folder
					if (!source.getFullPath().toString().startsWith(moduleSource.getFullPath().toString()))
					{
						continue;
					}

	
					IFolder destinatonFolder = module.getModuleFolder().getFolder().getFolder("ospace"); //$NON-NLS-1$
					if (!destinatonFolder.exists())
					{
						destinatonFolder.create(true, true, null);
					}
					IFile destination = destinatonFolder.getFile(source.getName());
					
					// A full build copies and reports a property file only when its content
					// differs from the server copy. The incremental path copies every changed
					// file.
					if (!filesAreIdentical(source, destination))
					{
						xlateFilesSynched.add(source.getName());
						copy(source, destination, progress.newChild(1));
					}
				}
			}
		}
		catch (CoreException e1)
		{
			// Errors are logged, not rethrown, so one module's property files can't stop the full
			// build.
			OclipsePlugin.log (e1);
		}
		finally
		{
			if (monitor != null) { monitor.done(); }
		}
	}
	
	/**
	 * Returns false on any read error, so the caller copies again.
	 */
	private boolean filesAreIdentical (IFile source, IFile destination)
	{
		if (!destination.exists())
		{
			return false;
		}
		
		// The lengths are compared on disk first, so files of different size are rejected without
		// opening either stream.
		if (source.getLocation().toFile().length() != destination.getLocation().toFile().length())
		{
			return false;
		}
		
		// Compare the contents of both files in 64 KiB chunks
		int bufferSize = 65_536;
		byte[] readBuffer = new byte [bufferSize];	
		byte[] verifyBuffer = new byte [bufferSize];
		
		try (
				InputStream in = source.getContents();
				DataInputStream dataIn = new DataInputStream(destination.getContents());
			)
		{	
			int nread;
			while ((nread = in.read(readBuffer)) > 0)
			{
				// readFully throws EOFException when the destination runs out before the source
				// does. The catch below turns that into "not identical".
				dataIn.readFully(verifyBuffer, 0, nread);
				if (!Arrays.equals(readBuffer, verifyBuffer))
				{
					return false;
				}
			}
			// lastly, read one more byte from destination. If we get anything, it isn't the same, if there is an EOF
			// then it IS the same.
			int testRead = dataIn.read();
			return testRead < 0;				
		}
		catch (EOFException ex)
		{
			return false;
		}
		catch (CoreException | IOException e)
		{
			OclipsePlugin.log (e);
			return false;
		}
	}

	/**
	 * Returns the file actually written. It can be a file in a server project rather than the
	 * destination passed in, so callers should use the result.
	 */
	private IFile copy(IFile source, IFile destination, IProgressMonitor monitor) throws CoreException
	{
		try
		{
			SubMonitor progress = SubMonitor.convert(monitor, 3);
			OclipsePlugin.trace("Updating " + destination.getRawLocation().toOSString()); //$NON-NLS-1$

			ResourceUtils.prepareFolder((IFolder) destination.getParent());
			// Refreshing first makes exists() match the file system. Otherwise a file written
			// outside the workspace would send the copy down the create path.
			destination.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());

			if (destination.exists())
			{
				// Old problem markers are removed from the destination before the source markers
				// are copied over, so repeated copies don't pile up duplicates.
				destination.deleteMarkers("com.weldero.cside.ospaceProblemMarker", true, IResource.DEPTH_ZERO); //$NON-NLS-1$
				destination.deleteMarkers("com.weldero.cside.webLingoProblemMarker", true, IResource.DEPTH_ZERO); //$NON-NLS-1$
			}

			progress.worked(1);
			if (destination.exists())
			{
				destination.setContents(source.getContents(), true, false, progress.newChild(1));
			}
			else
			{
				try
				{
					destination.create(source.getContents(), true, progress.newChild(1));
				}
				catch (CoreException e)
				{
					IStatus status = e.getStatus();
					// Only this status code gets the server-project lookup. Any other failure to
					// create is rethrown.
					if (status instanceof IResourceStatus
						&& status.getCode() == IResourceStatus.CASE_VARIANT_EXISTS)
					{
						// The destination exists under another path; look for it in the server projects.
						IPath realDestPath = ((IResourceStatus) status).getPath().makeAbsolute().removeFirstSegments(1);
						IProject[] prjList = OscriptWorkspace.getWorkSpace().getServerProjects();
						for (IProject thisServer : prjList)
						{
							destination = thisServer.getFile(realDestPath);
							if (destination.exists())
							{
								destination.setContents(source.getContents(), true, false, progress.newChild(1));
								break;
							}
						}
						if (!destination.exists())
						{
							throw e;
						}
					}
					else
					{
						throw e;
					}
				}
			}

			// Problems on the source are mirrored onto the destination copy with the same type and
			// attributes.
			IMarker[] ospaceProblems = source.findMarkers("com.weldero.cside.ospaceProblemMarker", true, IResource.DEPTH_ZERO); //$NON-NLS-1$
			IMarker[] weblingoProblems = source.findMarkers("com.weldero.cside.webLingoProblemMarker", true, IResource.DEPTH_ZERO); //$NON-NLS-1$
			addDestinationMarkers(destination, ospaceProblems);
			addDestinationMarkers(destination, weblingoProblems);
			return destination;
		}
		finally
		{
			if (monitor != null) { monitor.done(); }
		}

	}

	private void addDestinationMarkers(IFile destination, IMarker[] markers) throws CoreException
	{
		for (IMarker marker : markers)
		{
			IMarker destinationMarker = destination.createMarker(marker.getType());
			destinationMarker.setAttributes(marker.getAttributes());
		}
	}

	/**
	 * Returns the module folder list (i.e. list of folders containing support files) from the ini file
	 * @param module OScript module that contains the the WebLingo and support files
	 * @return The list of the module's support folders
	 * @throws CoreException if there is a problem reading the ini file
	 */
	public static IModuleSupportFolderList getModuleFolderList(IOScriptModule module) throws CoreException
	{
		// The cache is static, shared by every builder instance and keyed by module. Only clean()
		// empties it.
		IModuleSupportFolderList moduleFolderList = moduleSupportFolders.get(module);
		if (moduleFolderList != null)
		{
			return moduleFolderList;
		}

		// A new list is read once here. fullBuild reads it again, so cached entries pick up ini
		// edits.
		moduleFolderList = ModuleSupportFolderList.factory(module);
		try
		{
			moduleFolderList.readFromIniFile();
		}
		catch (IOException e)
		{
			throw new OclipseCoreException(e);
		}
		moduleSupportFolders.put(module, moduleFolderList);

		return moduleFolderList;
	}


	/**
	 * Finds the logical Module that this resource is a part of
	 * @param resource the resource to find the module for
	 * @return the module, or null if this resource is not a part of a module
	 */
	public static IOScriptModule getModuleForResource(IResource resource)
	{
		IOScriptModel scriptModel = OScriptModelManager.getOScriptModel();

		IOScriptElement element = scriptModel.getRelatedElement(resource);
		if (element instanceof IOScriptModule)
		{
			return (IOScriptModule) element;
		}
		else
		{
			// Walks up the parents until a module is found. The workspace root has no parent, so
			// the walk ends with null.
			if (resource.getParent() == null)
			{
				return null;
			}
			return getModuleForResource(resource.getParent());
		}
	}

	private void fullBuild(IProject project, final IProgressMonitor monitor) throws CoreException
	{
		try
		{
			OclipsePlugin.log(MessageFormat.format(Messages.Build_Weblingo_Support_Full_Build__0__, project.getName()));

			IOScriptProject oscriptProject = OScriptModelManager.getOScriptModel().getProject(project);
			if (oscriptProject == null)
			{
				OclipsePlugin.trace(MessageFormat.format(Messages.Build_Weblingo_Support_Invalid_Project__0__, project.getName()));
				return;
			}

			boolean copySupportFiles = OclipsePlugin.getDefault().getPreferenceStore().getBoolean("oscript.pref.fullbuildsupport"); //$NON-NLS-1$
			// One tick per module across all source folders. Each module reports its tick when its
			// loop finishes.
			int moduleCount = 0;
			for (ISourceFolder sourceFolder : oscriptProject.getSourceFolders())
			{
				moduleCount += sourceFolder.getModules().size();
			}
			SubMonitor subMonitor = SubMonitor.convert(monitor, moduleCount);

			for (ISourceFolder sourceFolder : oscriptProject.getSourceFolders())
			{

				for (final IOScriptModule module : sourceFolder.getModules())
				{
					String moduleProgressString = MessageFormat.format(Messages.Build_Weblingo_Support_Module_Build__0__, module.getName());
					subMonitor.setTaskName(moduleProgressString);
					OclipsePlugin.log(moduleProgressString); // pinpoint failure

					IModuleSupportFolderList moduleFolderList = getModuleFolderList(module);
					try
					{
						// Reread even when the list came from the cache, so a full build always
						// reflects the current ini file.
						moduleFolderList.readFromIniFile();
					}
					catch (IOException e1)
					{
						throw new OclipseCoreException(e1);
					}

					if (!module.isCoreModule())
					{
						copyIniFile(module, null); // don't provide progress on this
					}
					
					// copy property files from the workspace (if setup as such) to the server/ospace folder
					if (isPropertyFilePrefSetToWorkspace())
					{
						copyPropertyFiles(module, null); // don't provide progress on this
					}

					for (IResource srcresource : module.getModuleSourceFolder().members())
					{
						// Cancelling ends the whole full build, and the remaining modules are not
						// processed.
						if (subMonitor.isCanceled())
						{
							return;
						}
						// Only top-level folders named in the ini file are built. Loose files in
						// the module source folder, and unmapped folders, are skipped.
						final IFolder supportFolder = moduleFolderList.getSupportFolder(srcresource.getName());
						if (!(srcresource instanceof IFolder) || supportFolder == null)
						{
							continue;
						}

						if (!supportFolder.exists())
						{
							// When the support folder's parent is missing, the folder is logged
							// and skipped rather than creating the whole chain.
							if (!supportFolder.getParent().exists())
							{
								OclipsePlugin.log(MessageFormat.format(Messages.
										Build_Weblingo_Support_Folder__0__No_Parent__1__,
										supportFolder.getLocation().toOSString(),
										supportFolder.getParent().getLocation().toOSString()));
								continue;
							}
							supportFolder.create(true, true, null);
						}

						final IResourceVisitor resourceVisitor = new IResourceVisitor()
						{
							@Override
							public boolean visit(final IResource resource) throws CoreException
							{
								// The path relative to the top-level source folder is recreated
								// under the support folder. Folders are mirrored even if they end
								// up empty.
								IPath srcLocation = resource.getFullPath().makeRelativeTo(srcresource.
										getFullPath());
								if (resource instanceof IFolder)
								{
									IFolder destination = supportFolder.getFolder(srcLocation);
									if (!destination.exists())
									{
										destination.create(true, true, null);
									}
									return true;
								}
								else if (resource instanceof IFile)
								{
									// WebLingo files are always compiled and copied. The
									// preference below only gates the other support files.
									if (isaWebLingoFile(resource, module))
									{
										// Passing CHANGED sends the file down the compile-and-copy
										// path, not the delete path.
										processWebLingo((IFile) resource, IResourceDelta.CHANGED, null);
									}
									else if (copySupportFiles)
									{
										IFile destinationFile = getDestinationFile((IFile) resource);
										if (destinationFile != null)
										{
											copy((IFile) resource, destinationFile, null);
										}
									}
								}
								return false;
							}

						};
						srcresource.accept(resourceVisitor, IResource.DEPTH_INFINITE, IResource.NONE);
					}
					subMonitor.worked(1);
				}
			}
		}
		finally
		{
			if (monitor != null) { monitor.done(); }
		}
	}

	@Override
	public void clean(IProgressMonitor monitor)
	{
		try
		{
			SubMonitor progress = SubMonitor.convert(monitor, 1);
			OclipsePlugin.log(MessageFormat.format(Messages.Build_Clean_Weblingo_and_Support__0__,
					masterBuilder.getProject().getName()));
			// Clean only drops the cached folder mappings. No files on the server are deleted.
			moduleSupportFolders.clear();
			progress.worked(1);
		}
		finally
		{
			if (monitor != null) { monitor.done(); }
		}
	}


	private void compileHtml(IFile weblingoFile) throws CoreException
	{
		try
		{
			if (!weblingoFile.exists())
			{
				HLogger.getLogger().debug("compileHtml() called with non-existing file '%s'.", //$NON-NLS-1$
						weblingoFile.getFullPath().toOSString());
				return;
			}
			// Markers from earlier runs are removed first. The error reporter below then adds only
			// this run's problems.
			weblingoFile.deleteMarkers("com.weldero.cside.webLingoProblemMarker", true, IResource.DEPTH_INFINITE); //$NON-NLS-1$
			weblingoFile.deleteMarkers("com.weldero.cside.ospaceProblemMarker", true, IResource.DEPTH_INFINITE); //$NON-NLS-1$
			File file = new File(OclipseUtils.toNativePath(weblingoFile));
			String convertedSource = null;
			boolean checkWeblingoEscaping = OclipsePlugin.getDefault().getPreferenceStore().getBoolean("oscript.pref.checker.weblingoescaping"); //$NON-NLS-1$
			
			WeblingoConverter converter = new WeblingoConverter.Builder().checkWeblingoEscaping(checkWeblingoEscaping)
					.setErrorReporter((severity, line, offset, message) -> {
						IMarker marker;
						try
						{
							marker = weblingoFile.createMarker("com.weldero.cside.webLingoProblemMarker"); //$NON-NLS-1$
							marker.setAttribute(IMarker.LINE_NUMBER, line);
							marker.setAttribute(IMarker.MESSAGE, message);
							// Any reporter severity other than WARNING and ERROR maps to info.
							if (severity == WeblingoConverter.WARNING)
							{
								marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
							}
							else if (severity == WeblingoConverter.ERROR)
							{
								marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
							}
							else
							{
								marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
							}
						}
						catch (CoreException e1)
						{
							OclipsePlugin.log(e1);
						}
					})
					.build();
			convertedSource = converter.convert(file);
			// A null result means nothing is compiled and no marker is added. An empty result gets
			// an error marker at line 0.
			if (convertedSource != null)
			{
				if (convertedSource.length() > 0)
				{
					ScriptCompiler.compileConvertedWeblingoFile(weblingoFile,
							convertedSource, converter.hasLineNumberOffset());
				}
				else
				{
					IMarker marker = weblingoFile.createMarker("com.weldero.cside.webLingoProblemMarker"); //$NON-NLS-1$
					marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
					marker.setAttribute(IMarker.MESSAGE, Messages.Build_Weblingo_Support_Compile_empty); 
					marker.setAttribute(IMarker.LINE_NUMBER, 0);
				}
			}
		}
		catch (IOException e)
		{
			throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(),
					MessageFormat.format(Messages.Build_Weblingo_Support_Compile_Html_failed__0__,
					weblingoFile.getFullPath().toOSString()), e));
		}
	}


	/**
	 * Process a change in the weblingo files of a project by compiling and copying any changes to the server
	 * @param weblingoFile weblingo (html) file that was either created or changed
	 * @param kind kind of delta (changed/added or removed)
	 * @param monitor progress monitor for the build
	 * @throws CoreException if things get chaotic
	 */
	private void processWebLingo(IFile weblingoFile, int kind, IProgressMonitor monitor) throws CoreException
	{
		try
		{
			SubMonitor progress = SubMonitor.convert(monitor, 1);

			// A removal only deletes the server copy. Added and changed files both go on to
			// compile and copy.
			if (kind == IResourceDelta.REMOVED)
			{
				HLogger.getLogger().info("Remove weblingo file '%s' from server", weblingoFile.getName()); //$NON-NLS-1$
				IFile destinationFile = getDestinationFile(weblingoFile);
				if (destinationFile != null)
				{
					destinationFile.delete(true, null);
				}
				return; 
			}

			HLogger.getLogger().info("Processing new / changed weblingo file '%s'", weblingoFile.getName()); //$NON-NLS-1$

			compileHtml(weblingoFile);

			IFile destinationFile = getDestinationFile(weblingoFile);
			if (destinationFile != null)
			{
				if ("html".equalsIgnoreCase(destinationFile.getFileExtension()))
				{
					destinationFile = copy(weblingoFile, destinationFile, progress.newChild(1));
					// Session properties link source and target both ways. They live in memory for
					// the current session only.
					weblingoFile.setSessionProperty(SESSION_PROP_WEBLINGO_TARGET_PATH,
							destinationFile.getFullPath().toOSString());
					destinationFile.setSessionProperty(SESSION_PROP_WEBLINGO_SOURCE_PATH,
							weblingoFile.getFullPath().toOSString());
	
					// The stamp is taken right after the copy, matching the content that is
					// compiled next.
					Long destModificationStamp = destinationFile.getModificationStamp();
					destinationFile.setSessionProperty(SESSION_PROP_WEBLINGO_MOD_STAMP, destModificationStamp);
					long webscript = weblingoCompiler.compile(destinationFile);
					// A result of 0 means the compile failed. Setting the property to null removes
					// any earlier script handle.
					if (webscript != 0)
					{
						destinationFile.setSessionProperty(SESSION_PROP_WEBSCRIPT, webscript);
						// only the breakpoints turned off by a failed compile are turned back on
						if (destinationFile.getSessionProperty(SESSION_PROP_BREAKPOINTS_OFF) != null)
						{
							updateBreakpoints(destinationFile, true);
							destinationFile.setSessionProperty(SESSION_PROP_BREAKPOINTS_OFF, null);
						}
					}
					else
					{
						// didn't compile, so disable the WebLingo breakpoints of the target file
						updateBreakpoints(destinationFile, false);
						destinationFile.setSessionProperty(SESSION_PROP_BREAKPOINTS_OFF, Boolean.TRUE);
						destinationFile.setSessionProperty(SESSION_PROP_WEBSCRIPT, null);
					}
				}
			}
		}
		finally
		{
			if (monitor != null) { monitor.done(); }
		}
	}

	/**
	 * Enable/disable WLB breakpoints in a file
	 * @param f the compiled file the breakpoints will be associated with
	 * @param enable turns breakpoints on or off
	 * @throws CoreException if the marker cannot be found
	 */
	private void updateBreakpoints(IFile f, boolean enable) throws CoreException
	{
		IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
		// When no breakpoint manager is available, or it is disabled, the breakpoints are left as
		// they are.
		if (breakpointManager == null || !breakpointManager.isEnabled())
		{
			return;
		}

		IMarker[] createdMarkers = f.findMarkers(WebLingoLineBreakpoint.MARKER_TYPE, true,
				IResource.DEPTH_ZERO);
		for (IMarker marker : createdMarkers)
		{
			IBreakpoint b = breakpointManager.getBreakpoint(marker);
			// Only WebLingo line breakpoints are switched. Other breakpoints on the same file are
			// untouched.
			if (b instanceof WebLingoLineBreakpoint)
			{
				b.setEnabled(enable);
			}
		}
	}
}
