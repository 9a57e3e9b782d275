/*
 * Builds the OScript model of a server project from its running VM, as a background job.
 * buildProject either launches the build at once or, with no VM yet, subscribes this instance to
 * VMRegistry. In that case the VM callbacks attach fragments and the VM and then start the build.
 * The job runs vmLoaded, which reads module ini files from the source folders into
 * moduleSourceFolderDirectory. It then loads installed modules' ospaces, assigns the remaining
 * open ospaces to source modules or the CoreModule, and notifies listeners. Finally it refreshes
 * folders and schedules indexing and source scanning. moduleSourceFolderDirectory persists across
 * builds and must be filled before the module fragment is loaded, because test and leftover
 * ospaces are matched against it.
 */
package com.weldero.oclipse.startup;

import com.weldero.cside.diag.ProfilingManager;
import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.HLoggerUtils;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oclipse.debug.ui.breakpoints.OScriptVMBreakpointManager;
import com.weldero.oclipse.livelink.ModuleInfo;
import com.weldero.oclipse.livelink.ModuleManager;
import com.weldero.oclipse.model.oscript.CoreModule;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptModuleFragment;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.ModuleFolder;
import com.weldero.oclipse.model.oscript.ModuleSourceFolder;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.impl.Messages;
import com.weldero.oclipse.model.oscript.impl.OScriptElementFactory;
import com.weldero.oclipse.model.oscript.impl.OScriptModel;
import com.weldero.oclipse.model.oscript.impl.OScriptModule;
import com.weldero.oclipse.model.oscript.impl.OScriptModuleFragment;
import com.weldero.oclipse.model.oscript.impl.OScriptResourceFragment;
import com.weldero.oclipse.model.oscript.impl.OScriptServer;
import com.weldero.oclipse.model.oscript.impl.OSpace;
import com.weldero.oclipse.search.OScriptIndexerJob;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.OSpaceDTO;
import com.weldero.oscript.OSpaceObjectDTO;

import java.io.IOException;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IDebugTarget;

@SuppressWarnings("restriction")
public class OScriptServerModelBuilder implements VMRegistry.VMRegistrationListener {

	private OScriptModel model;
	private OScriptElementFactory oscriptElementFactory;
	
	/**
	 * Keyed by the lowercased ospace names from getOSpaceNames. Entries are only added or
	 * replaced, never removed.
	 */
	private Map<String, ModuleSourceFolder> moduleSourceFolderDirectory;
	
	public OScriptServerModelBuilder(IOScriptModel model) {
		moduleSourceFolderDirectory = new HashMap<>();
		// The cast requires the implementation class; any other IOScriptModel fails with
		// ClassCastException at construction.
		this.model = (OScriptModel) model;
		oscriptElementFactory = OScriptElementFactory.getInstance();
	}
	
	/**
	 * If the model has no server for the project nothing happens; otherwise the server is emptied
	 * and listeners get PROJECT_UNLOADED with the server's parent as source.
	 */
	@Override
	public void vmRemoved(IProject project)
	{
		HLogger.getLogger().trace("OScriptServerModelBuilder.VMRegistrationListener vmRemoved with project %s",project );

		// reset the server so no more objects are displayed
		OScriptServer server = (OScriptServer) model.getServer(project);
		if (server != null)
		{
			server.reset();
			// server removed
			model.notifyOScriptElementListeners(new OScriptElementChangeEvent(server.getParent(), server, OScriptElementChangeEvent.PROJECT_UNLOADED));			
		}		
	}
	
	/**
	 * Adds a new module fragment and resource fragment, then attaches the VM;
	 * model.getServer(project) must return a server here, as the result is used without a null
	 * check.
	 */
	@Override
	public void vmRegistered(IOScriptVM vm, IProject project)
	{
		HLogger.getLogger().trace("OScriptServerModelBuilder.VMRegistrationListener: vmRegistered add to OscriptServer %s  OScriptModuleFragment and OScriptResourceFragment",project );
		
		IOScriptServer iServer = model.getServer(project);
		OScriptServer server = (OScriptServer) iServer;
		
		IOScriptModuleFragment moduleFragment = new OScriptModuleFragment(server);
		server.addProjectFragment(moduleFragment);
		
		OScriptResourceFragment resourceFragment = new OScriptResourceFragment(server);
		server.addProjectFragment(resourceFragment);
		
		server.setVM(vm);
		
	}
	
	/**
	 * Only hands off to launchModelBuilder, so the model is built in a job and this callback
	 * returns immediately.
	 */
	@Override
	public void vmStarted(IOScriptVM vm, IProject project) {
		HLogger.getLogger().trace("OScriptServerModelBuilder.VMRegistrationListener vmStarted with project %s ..launchModelBuilder()",project );
		IOScriptServer iServer = model.getServer(project);	
		
		launchModelBuilder(vm, iServer);
		
	}

	/**
	 * The job wraps vmLoaded so the build runs off the caller's thread; a CoreException becomes an
	 * ERROR status carrying its message, while the finally block profiles and logs the elapsed
	 * time on every path, including failures.
	 */
	private void launchModelBuilder(IOScriptVM vm, IOScriptServer iServer) {
		HLogger.getLogger().trace("OScriptServerModelBuilder.launchModelBuilder(): Schedule Job OscriptServerModelBuilder.vmLoaded(server=%s)",iServer );
		Job modelBuilderJob = new Job(String.format("Build OScript Server Model: '%s'", iServer.getName())) { //$NON-NLS-1$

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				long start = System.currentTimeMillis();
				try
				{
					vmLoaded(vm, (OScriptServer) iServer, monitor);
					
					((OScriptServer)iServer).getContentServer().checkRunningServerSanity();
				} catch (CoreException ex)
				{
					OclipsePlugin.logError("Error building model.", ex); //$NON-NLS-1$
					return new Status(IStatus.ERROR, OclipsePlugin.getID(), ex.getMessage());
				}
				finally
				{
					// Wall-clock milliseconds, e.g. start 1000 and end 3500 give 2500 ms.
					long d = System.currentTimeMillis() - start;
					ProfilingManager.getManager().profile("OScript Model builder finished in %d ms", d); //$NON-NLS-1$
					OclipsePlugin.log(String.format("OScript Model builder finished in %d ms", d)); //$NON-NLS-1$
				}
				return Status.OK_STATUS;
			}
		};
		// run model builds under the workspace build rule, one at a time
		modelBuilderJob.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
		
		modelBuilderJob.schedule();
	}
	
	/**
	 * Builds the model of the given server now if its VM is available,
	 * otherwise once the VM is registered.
	 * @param iServer the server to build
	 */
	public void buildProject(IOScriptServer iServer) {
		IProject eclipseProject = iServer.getEclipseProject();
		VMRegistry vmRegistry = VMRegistry.getInstance();
		IOScriptVM vm = vmRegistry.getVM(eclipseProject);
		// With no VM yet, this instance subscribes for that project only, and the build is
		// launched later from vmStarted.
		if (vm == null)
		{
			HLogger.getLogger().trace("OscriptServerModelBuilder: No vm assigned to serverProject %s, register VMRegisterationListener",eclipseProject);
			vmRegistry.addVMRegistrationListener(this, eclipseProject);
		}
		else
		{
			HLogger.getLogger().trace("OscriptServerModelBuilder: Found vm assigned to serverProject %s, launchModelBuilder",eclipseProject);
			launchModelBuilder(vm, iServer);
			
		}		
	}

	/**
	 * The steps run in a fixed order because loadModuleFragment looks up ospaces in
	 * moduleSourceFolderDirectory, which loadSourceModuleIniFiles fills first.
	 */
	private void vmLoaded(IOScriptVM vm,  OScriptServer server, IProgressMonitor monitor) throws CoreException
	{
		HLogger.getLogger().trace("OscriptServerModelBuilder.vmLoaded: Add modules/ospaces to OscriptServer %s",server.getName());
		IOScriptModuleFragment moduleFragment = server.getModuleFragment();
		int monitorTicks = 100;
		monitor.beginTask(Messages.OScriptServerModelBuilder_InitializingProject, monitorTicks);
		monitor.worked(5);
		
		HLogger.getLogger().trace("OscriptServerModelBuilder Add SourceModuleIniFiles OscriptServer %s",server.getName());
		loadSourceModuleIniFiles(server, monitor);
		
		monitor.worked(5);
		
		HLogger.getLogger().trace("OscriptServerModelBuilder Add ModuleFragments OscriptServer %s",server.getEclipseProject());
		// Passing 100 - 15 = 85 ticks means the three 5-tick steps around this call bring the
		// total to the 100 announced in beginTask.
		loadModuleFragment(vm, server, moduleFragment, monitor, monitorTicks - 15);

		
		try {
			IFolder ospaceFolder = server.getOFSRoot();
			// A refresh failure is only logged and does not stop the build.
			ospaceFolder.refreshLocal(IResource.DEPTH_INFINITE, null);
			
		} catch (CoreException ex) {
			OclipsePlugin.logError(ex.getMessage(), ex);
		}

		// The ospace folder path is only logged here; nothing below uses it.
		Path ospacefolder = server.getContentServer().getOspaceFolder();
		HLogger.getLogger().debug("loaded vm ospacefolder %s",ospacefolder);
		

		// notify listeners that the server was loaded
		model.notifyOScriptElementListeners(new OScriptElementChangeEvent(server.getParent(), server, OScriptElementChangeEvent.PROJECT_LOADED));
		monitor.worked(5);
		// refreshResources only schedules a job, so it does not delay the indexer and scanner
		// steps that follow.
		refreshResources(server);

		// Run indexer job at the end.
		OScriptIndexerJob j = new OScriptIndexerJob(server);
		j.schedule();

		SourceFolderScanner sourceScanner = new SourceFolderScanner(server);

		// findFirst means only the first OScriptDebugTarget among all launches gets a breakpoint
		// listener, even when several are running.
		IDebugTarget[] targets = DebugPlugin.getDefault().getLaunchManager().getDebugTargets();
		// target is null when no OScript debug target is running (a run-mode launch).
		IDebugTarget target = Arrays.stream(targets)
				.filter(t -> t instanceof OScriptDebugTarget)
				.findFirst()
				.orElse(null);
		
		// The listener is registered before the scanner is scheduled, so it is in place when the
		// scan completes. Without a debug target there are no breakpoints to set.
		if (target != null)
			SourceFolderScanner.addListener(OScriptVMBreakpointManager.getInstance((OScriptDebugTarget) target));
		
		sourceScanner.schedule();

		monitor.done();
	}
   
	/**
	 * Scans the direct children of every source folder; a child folder qualifies only if it holds
	 * an ini file named after itself. Each qualifying folder becomes an initialized
	 * ModuleSourceFolder. Plain files are skipped without being recorded. A CoreException from
	 * members() aborts the whole scan, while an ini that fails to initialize skips just that
	 * module.
	 */
	private void loadSourceModuleIniFiles(OScriptServer server, IProgressMonitor monitor) throws CoreException {
	    long start = System.nanoTime();
	    boolean traceEnabled = HLogger.getLogger().willTrace();
	    boolean profileEnabled = ProfilingManager.getManager().isEnabled();
	    // The lists exist only when tracing or profiling is on; every add and every later read is
	    // guarded by the same flags, so a null list is never touched.
	    ArrayList<String> logmodules    = (!traceEnabled && !profileEnabled)?null:new ArrayList<String>();
	    ArrayList<String> logignoredmodules = (!traceEnabled && !profileEnabled)?null:new ArrayList<String>();

	    Iterable<ISourceFolder> sourceFoldersIterator = model
	            .getSourceFolders(server);

	    // Collect module source folders from every source folder

        for (ISourceFolder sourceFolder : sourceFoldersIterator)
        {	        
            IFolder sourceFolderResource = sourceFolder.getFolder();

            // Get all potential module folders (sub-folders of source folders)
            for (final IResource potentialModuleFolder : sourceFolderResource.members())
            {

                final String name = potentialModuleFolder.getName();
                
                if (!(potentialModuleFolder instanceof IFolder))    
                {
                	continue;
                }
                IFolder folder = (IFolder) potentialModuleFolder;
                
                // potentialModuleFolder folder name must match module ini file name
                IFile iniFile = folder.getFile(name + "." + "ini"); //$NON-NLS-1$ //$NON-NLS-2$
                if (iniFile.exists()) {

                    monitor.setTaskName(String.format("Processing Source Module: %s", name)); //$NON-NLS-1$

                    ModuleSourceFolder moduleSource = new ModuleSourceFolder(folder, iniFile);
                    
                    // register module source and its location
                    try {
                        moduleSource.initialize();
                    } 
					catch (IOException e) {
						String infoMsg="OscriptServerModelBuilder.loadSourceModuleIniFiles() Module ini file problem: %s ";
	                	HLogger.getLogger().error(infoMsg, iniFile.getFullPath());
	                	HLogger.getLogger().error(e);
	                	String statusMsg=String.format("Check SourceModule %s: %s",moduleSource.getName(),iniFile.getFullPath().toString());
	                	OclipsePlugin.logError(statusMsg);
	                	// The module is not added to the source folder or the directory, so its
	                	// ospaces fall through to the CoreModule unless another module claims
	                	// them.
	                	continue; //continue processing other Modules that have a valid INI FILE
					} 
                    catch (CoreException e) {
						String infoMsg="OscriptServerModelBuilder.loadSourceModuleIniFiles() Module ini file problem: %s ";
	                	HLogger.getLogger().error(infoMsg, iniFile.getFullPath());
	                	HLogger.getLogger().error(e);						
						String statusMsg=String.format("Check SourceModule %s: %s",moduleSource.getName(),iniFile.getFullPath().toString());
						OclipsePlugin.logError(statusMsg);
						continue; //continue processing other Modules that have a valid INI FILE
					}

                    sourceFolder.addModuleSourceFolder(moduleSource);
                    if (traceEnabled || profileEnabled) logmodules.add(moduleSource.getName());
                    
                    // Keys are lowercased, so "MySpace" and "myspace" share one entry; when two
                    // modules list the same ospace, the one processed later replaces the earlier,
                    // which is only traced.
                    for (String ospaceName : moduleSource.getOSpaceNames()) {
                        monitor.subTask(ospaceName);
                        ModuleSourceFolder temp = moduleSourceFolderDirectory.get(ospaceName.toLowerCase());
                        if (temp != null) {
                            HLogger.getLogger().trace("ospace %s associated with moduleSource %s now changed to %s", //$NON-NLS-1$
                                            ospaceName,temp.getFolder().toString(),moduleSource.getFolder().toString()); 
                        }
                        moduleSourceFolderDirectory.put(ospaceName.toLowerCase(), moduleSource);
                    }

                }	
                else
                {
                	if (traceEnabled || profileEnabled) logignoredmodules.add(potentialModuleFolder.toString());
                }
            }
         }
	        if (traceEnabled) {
				HLogger.getLogger().trace("OscriptServerModelBuilder.loadSourceModuleIniFiles() Processed Module Folders: %s",HLoggerUtils.ListToString(logmodules));
				HLogger.getLogger().trace("OscriptServerModelBuilder.loadSourceModuleIniFiles() ignored Folders: %s",HLoggerUtils.ListToString(logignoredmodules));
			}
	        monitor.setTaskName("Done loading Source Module info");
            // Nanoseconds are converted by integer division, e.g. 2,500,000,000 ns gives 2500 ms;
            // fractions are truncated.
            long duration = System.nanoTime() - start;
            if (profileEnabled) {
            	ProfilingManager.getManager().profile("\t sourcefolder modules: %s ignored: %s time: %s ms", 
            			logmodules.size(), logignoredmodules.size(),Long.toString(duration / 1000000L));
            }

	}

	/**
	 * Refreshes the temp and scripts folders to full depth in a separate job with no scheduling
	 * rule; if the first refresh fails, the second is skipped and the job returns an ERROR status.
	 */
	private void refreshResources(OScriptServer server) {
		Job job = new Job("Refreshing resources") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				IStatus status = Status.OK_STATUS;
				try {
					
					HLogger.getLogger().trace("OscriptServerModelBuilder running refresh job folders %s and %s", server.getTempFolder(), server.getScriptsFolder());
					server.getTempFolder().refreshLocal(IResource.DEPTH_INFINITE, monitor);
					server.getScriptsFolder().refreshLocal(IResource.DEPTH_INFINITE, monitor);
				} catch (CoreException ex) {
					status = new Status(IStatus.ERROR, OclipsePlugin.getID(), Messages.OScriptServerModelBuilder_ErrorRefreshingResources,
							ex);
				}
				return status;
			}
		};
		job.schedule();
	}

	/**
	 * Load all modules installed in project into the model under given
	 * moduleFragment.
	 */
	private void loadModuleFragment(IOScriptVM vm, IOScriptServer server, IOScriptModuleFragment moduleFragment,
									IProgressMonitor monitor, int monitorTicks) throws CoreException {
		// set of loaded ospaces
		Set<String> loadedOSpaces = new HashSet<>();
		monitor.subTask(Messages.OScriptServerModelBuilder_LoadingModules);
		
		//loopthrough modules referenced by server
		ModuleManager moduleManager = ModuleManager.getInstance(moduleFragment.getOScriptServer().getEclipseProject());
		// Of the 85 ticks passed by vmLoaded, int(8.5) = 8 go here; the remaining 90% is split
		// over the modules plus one share for the core module step.
		monitor.worked((int) (monitorTicks * 0.1));
		List<ModuleInfo> modules = moduleManager.getInstalledModules();
		// Example: 4 installed modules give int(76.5 / 5) = 15 ticks each; with no modules the
		// divisor is 1 and the single core step gets 76.
		int workPerModule = (int) ((monitorTicks * 0.9) / (modules.size() + 1));  //core module also needs work
		
		for (ModuleInfo moduleInfo : modules)
		{
			OScriptModule module = new OScriptModule(moduleFragment, moduleInfo);
			// The module is added even when none of its ospaces is loaded in the VM.
			moduleFragment.addModule(module); //add module always to server
			
			monitor.subTask(Messages.OScriptServerModelBuilder_Loading + module.getName() + module.getVersion());
			for (String ospaceName : moduleInfo.getOSpaces()) {
				if (isLoadedOSpace(vm, ospaceName)) {
					
					loadOspace(vm, module, ospaceName);
					loadedOSpaces.add(ospaceName.toLowerCase());
					
				}
				else {
					// An ospace skipped here stays out of loadedOSpaces, so it can still be
					// attached later if the VM lists it as open.
					HLogger.getLogger().warn("OScriptServerModelBuilder Ospace %s of Module %s if not loaded at VM",ospaceName,module.getName());  //$NON-NLS-1$
				}
			}
			
			monitor.worked(workPerModule);
		}

		//
		// Add CoreModule
		//
		if (HLogger.getLogger().willTrace())
			HLogger.getLogger().trace("OscriptServerModelBuilder loadModuleFragment ospaces %d %s",loadedOSpaces.size(),HLoggerUtils.arrayToString(loadedOSpaces.toArray()))    ; //$NON-NLS-1$
	    String[] openOspaces;
		try {
			// Failure to list the open ospaces is shown to the user and rethrown, which ends the
			// build with an error status.
			openOspaces = vm.listOpenOSpaces();
		} catch (IOException ex) {
			OclipsePlugin.logAndShowError(Messages.OScriptServerModelBuilder_CannotRetrieveOTHOME, ex);
			throw new OclipseCoreException(ex);
		}
		
		// Test ospaces are handled first so they join their tested module's module rather than
		// falling through to the CoreModule.
		addTestOspaces(vm, openOspaces, moduleFragment, loadedOSpaces, monitor);
		loadCoreModule(vm, openOspaces, moduleFragment, loadedOSpaces, monitor);
		monitor.worked(workPerModule);
	}

	/**
	 * Attaches each open, not yet loaded ospace whose lowercased name contains "_test" to the
	 * module that owns the tested ospace. The tested name is the part before the first "_test".
	 * For example, "Foo_Test" and "foo_test_util" both map to "foo". The ospace is attached only
	 * when "foo" was already loaded and the directory has a source module for it; otherwise it is
	 * left for loadCoreModule.
	 */
	private void addTestOspaces(IOScriptVM vm, String[] openOspaces, IOScriptModuleFragment fragment, Set<String> loadedOSpaces,
			IProgressMonitor monitor) throws CoreException {
		for (String ospaceName : openOspaces) 
		{							
			if ((!loadedOSpaces.contains(ospaceName.toLowerCase())) && (ospaceName.toLowerCase().indexOf("_test")!=-1)) {
				String ospaceBeingTestedName = ospaceName.toLowerCase().substring(0, ospaceName.toLowerCase().indexOf("_test"));
				if (loadedOSpaces.contains(ospaceBeingTestedName.toLowerCase())) {
					ModuleSourceFolder moduleSourceFolder = moduleSourceFolderDirectory.get(ospaceBeingTestedName.toLowerCase());
					if (moduleSourceFolder!=null) {
						//find the module
						IOScriptModule module = fragment.getModule(moduleSourceFolder.getName());
						
						if (module==null) { // create module and add it to the fragment
							// The location comes from the test ospace's own file path, not from
							// that of the tested ospace.
							ModuleFolder.Location moduleLocation = getLocation(vm, ospaceName);//get location of module 
							module = new OScriptModule(fragment, moduleSourceFolder.getIniFile(), moduleLocation);
							fragment.addModule(module);
						}
						// add ospace to the module
						loadOspace(vm, module, ospaceName);
						loadedOSpaces.add(ospaceName.toLowerCase());
					}
				}
			}
		}
	}
	

	/**
	 * The CoreModule is always added, even when no ospaces remain. Each open ospace not yet loaded
	 * goes to the module of its source folder when the directory knows it, creating that module if
	 * the fragment lacks it, and otherwise to the CoreModule. Marking each handled name as loaded
	 * means that names differing only in case are loaded once.
	 */
	private void loadCoreModule(IOScriptVM vm, String[] openOspaces, IOScriptModuleFragment fragment, Set<String> loadedOSpaces,
			IProgressMonitor monitor) throws CoreException {

		CoreModule coreModule;
		
		coreModule = new CoreModule(fragment);
		
		fragment.addModule(coreModule);
		monitor.subTask(Messages.OScriptServerModelBuilder_Loading + coreModule.getName() + coreModule.getVersion());
		
		for (String ospaceName : openOspaces) {
			if ((!loadedOSpaces.contains(ospaceName.toLowerCase()))) {
				IOScriptModule module = coreModule;
				ModuleSourceFolder moduleSourceFolder = moduleSourceFolderDirectory.get(ospaceName.toLowerCase());
				if (moduleSourceFolder!=null) {
					//find the module
					module = fragment.getModule(moduleSourceFolder.getName());
					
					if (module==null) { // create module and add it to the fragment
						ModuleFolder.Location moduleLocation = getLocation(vm, ospaceName);//get location of module 
						module = new OScriptModule(fragment, moduleSourceFolder.getIniFile(), moduleLocation);
						fragment.addModule(module);
					}
				}
				
				HLogger.getLogger().trace("OscriptServerModelBuilder Ospace %s is open not within Module moving to module %s",ospaceName,module.getName());  //$NON-NLS-1$
				loadOspace(vm, module, ospaceName);
				loadedOSpaces.add(ospaceName.toLowerCase());
			}
		}
	}

	/**
	 * Returns STAGING when the ospace's file spec contains "staging" anywhere, case-sensitively,
	 * and MODULE otherwise; a RemoteException is rethrown wrapped.
	 */
	private ModuleFolder.Location getLocation(IOScriptVM oclipseVM, String ospaceName) throws CoreException {
		OSpaceDTO ospaceDTO;
		try {
			ospaceDTO=oclipseVM.getOSpace(ospaceName);
		} catch (RemoteException e) {
			throw new OclipseCoreException(e);
		}
		
		String fileSpec=ospaceDTO.fFileSpec; // the location is derived from the ospace file path
		HLogger.getLogger().trace("getLocation(%s)-->%s", ospaceName,fileSpec);
		if (fileSpec.contains("staging")) {
			return ModuleFolder.Location.STAGING;
		}
		return ModuleFolder.Location.MODULE;
		
	}

	// Loads the ospace from the VM and registers it with the module
	public OSpace loadOspace(IOScriptVM vm, IOScriptModule module, String ospaceName) {
		// Returns null when the VM call fails, after a vitality check and an error shown to the
		// user; callers in this class ignore the result and still mark the ospace as loaded.
		OSpace ospace = null;
		try {
			{
				OSpaceDTO ospaceDTO = vm.getOSpace(ospaceName);
				ospace = oscriptElementFactory.getOSpace((OScriptModule) module, ospaceDTO);				
				module.registerOSpace(ospace);
			}
		} catch (RemoteException ex) {
			VMRegistry.getInstance().checkVitality(vm);
			OclipsePlugin.logAndShowError(String.format(Messages.OScriptServerModelBuilder_UnableToRetrieveOspace, ospaceName), ex);
		}
		return ospace;
	}
	
	/**
	 * An ospace counts as loaded only when the VM returns a root object for it; a null root or a
	 * RemoteException both give false, the latter also after a vitality check.
	 */
	private boolean isLoadedOSpace(IOScriptVM vm, String ospaceName) {
		boolean loaded = false;
		
		try {
			OSpaceObjectDTO rootObjectDTO=vm.getRootOSpaceObject(ospaceName);
			if (rootObjectDTO != null) {
				loaded=true;
			}
			else {
				HLogger.getLogger().debug("OscriptServerModelBuilder.isLoadedOspace returned null rootObject for ospace %s", ospaceName);  //$NON-NLS-1$
			}
		}  catch (RemoteException ex) {
			VMRegistry.getInstance().checkVitality(vm);
			OclipsePlugin.logError(Messages.OScriptServerModelBuilder_UnableToRetrieveRootObject,ex);
		} 
		return loaded;
	}
	
}
