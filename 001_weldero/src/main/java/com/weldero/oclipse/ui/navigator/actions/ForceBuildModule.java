package com.weldero.oclipse.ui.navigator.actions;

import com.weldero.cside.diag.DiagUtil;
import com.weldero.cside.util.ResourceUtils;
import com.weldero.cside.util.iniFile.IniFile;
import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.builder.BuildContext;
import com.weldero.oclipse.builder.oscript.OLLCompiler;
import com.weldero.oclipse.builder.oscript.TypeDigest;
import com.weldero.oclipse.livelink.ModuleManager;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptModuleFragment;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.ModuleFolder;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.impl.OScriptModel;
import com.weldero.oclipse.model.oscript.impl.OScriptModule;
import com.weldero.oclipse.ui.navigator.AbstractNavigatorAction;
import com.weldero.oclipse.ui.util.ElementNameRegExpUtil;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.export.ExportUtils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;

public class ForceBuildModule extends AbstractNavigatorAction {
    private ISelectionProvider selectionProvider;
    private IFolder moduleSourceFolder;
    private IOScriptServer server;
    private IOScriptModule module;

    /**
     * Whole-string match of three digit runs with a single word character between the second and
     * third. For example "2.1 b 7" gives groups 2, 1 and 7, which getModuleVersion turns into
     * "2_1_7".
     */
    private static Pattern MODULE_VERSION_PATTERN = Pattern.compile("(\\d+).(\\d+) \\w (\\d+)");

    /**
     * Construct the action
     * @param page the workspace page
     * @param selectionProvider the provider of the selected resource
     */
    public ForceBuildModule(IWorkbenchPage page, ISelectionProvider selectionProvider) {
        super();
        setText(Messages.BuildModule);
        setImageDescriptor(OclipsePlugin.getImageDescriptor("icons/module_3.png"));
        this.selectionProvider = selectionProvider;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.action.Action#isEnabled()
     */
    public boolean isEnabled() {
        return isVMAvailable();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.action.Action#isVisible()
     */
    public boolean isVisible() {
        return isValidSelection();
    }

    /**
     * Return the navigator selection.
     * @return the current selection, can be null
     */
    private Object getSelection() {
        if (selectionProvider != null) {
            ISelection selection = selectionProvider.getSelection();
            if (selection.isEmpty()) {
                return null;
            }

            // Assumes the provider always hands out structured selections.
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
            if (structuredSelection.size() != 1) {
                return null;
            }

            Object item = structuredSelection.getFirstElement();
            if (item instanceof IFolder) {
                // Side effect: only a single IFolder selection reassigns the server, possibly to
                // null. isValidSelection and isVisibleAvailable read the server field right after
                // calling this, so that call must come first.
                server = OScriptModelManager.getOScriptServer(((IFolder) item).getProject());
            }
            return item;
        }
        return null;
    }

    /**
     * Determine if the selected folder is valid.
     * @return true if the selection is a module source folder
     */
    private boolean isValidSelection() {
        Object item = getSelection();
        if (item instanceof IFolder) {
            moduleSourceFolder = (IFolder) item;
            if (server == null) {
                return false;
            }

            return doesFolderContainModuleSource(moduleSourceFolder);
        }
        return false;
    }

    /**
     * Determine if a VM exists and is started.
     * @return true if the VM exists and is started
     */
    private boolean isVMAvailable() {
        Object item = getSelection();
        if (item instanceof IFolder) {
            moduleSourceFolder = (IFolder) item;
            if (server == null) {
                return false;
            }

            IOScriptVM vm = VMRegistry.getInstance().getVM(server.getEclipseProject());
            if ((vm != null) && (VMRegistry.getInstance().getStatus(vm) == VMRegistry.VMStatus.STARTED) &&
                    VMRegistry.getInstance().isAvailable(server.getEclipseProject())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine if the given folder is a module source folder.
     * @param potentialModuleFolder the folder to check
     * @return true if the folder is a module source folder
     */
    private boolean doesFolderContainModuleSource(IFolder potentialModuleFolder)
    {
        if (canFolderBeModule(potentialModuleFolder) == false)
        {
            if (HLogger.getLogger().willTrace()){
                HLogger.getLogger().trace("folder %s not match as module", potentialModuleFolder);
            }
            // A folder that fails the module-name rules is still accepted if it is named like the
            // core directory, ignoring case.
            if (potentialModuleFolder.getName().equalsIgnoreCase(ExportUtils.CORE_DIR_NAME) == false) {
                return false;
            }
        }

        try
        {
            // Only subfolders are considered, so .os files lying directly in the module folder do
            // not make it a module.
            for (IResource potentialOSpaceFolder : potentialModuleFolder.members())
            {
                if (doesFolderContainSource(potentialOSpaceFolder)){return true;}
            }
        }
        catch (CoreException e)
        {
            OclipsePlugin.logError("Unable to search module folder.", e);
        }

        return false;
    }

    /**
     * Determine if the given folder contains module source.
     * Source is defined as *.os being present somewhere in the subtree.
     * @param potentialOSpaceFolder the folder to check
     * @return true if the folder contains source
     * @throws CoreException
     */
    private boolean doesFolderContainSource(IResource potentialOSpaceFolder) throws CoreException
    {
        // Non-folders never count. The search is depth-first and stops at the first .os file,
        // whose extension is matched ignoring case.
        if (potentialOSpaceFolder instanceof IFolder == false)
        {
            return false;
        }

        IFolder folder = (IFolder) potentialOSpaceFolder;
        for (IResource potentialSourceFile : folder.members())
        {
            if (potentialSourceFile instanceof IFile)
            {
                if ("os".equalsIgnoreCase(potentialSourceFile.getFileExtension()))
                {
                    return true;
                }
            }
            else if (potentialSourceFile instanceof IFolder)
            {
                if (doesFolderContainSource(potentialSourceFile))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determine if the given folder is eligible to be a module folder by applying the OSpace rules.
     * @param folder the folder to check
     * @return true if the folder may be a valid module, false otherwise
     */
    private boolean canFolderBeModule(IFolder folder)
    {
        String folderName = folder.getName();
        if (ElementNameRegExpUtil.MODULE_NAME_PATTERN.matcher(folderName).matches()) {
            // The ini file must be named exactly after the folder, with the same case, and sit
            // directly inside it.
            IFile moduleIni = folder.getFile(String.format("%s.ini", folderName)); //$NON-NLS-1$
            return moduleIni.exists();
        }
        return false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.action.Action#run()
     */
    public void run() {
        // The job works on its own instance, so menu updates on the UI thread do not touch the
        // fields it reads.
        final ForceBuildModule builder = new ForceBuildModule(null, selectionProvider);
        // Re-checked on the UI thread, where the viewer selection can be read, because the
        // selection may have changed since the menu was shown. This also sets moduleSourceFolder
        // and server of the builder for the steps below.
        final boolean validSelection = builder.isValidSelection();
        Job buildModuleJob = new Job("Force Build Module") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                if (validSelection == false) {
                    return new Status(IStatus.ERROR, OclipsePlugin.getID(),
                            MessageFormat.format(Messages.BuildModule_noSourceFolder__0__, builder.moduleSourceFolder.getName()));
                }

                try {

                    final SubMonitor progress = SubMonitor.convert(monitor, 100);
                    progress.setTaskName(Messages.BuildModule);

                    HLogger.getLogger().debug("Build Module: get module name / module");
                    progress.subTask(Messages.BuildModule_getModule);
                    final String moduleName = builder.moduleSourceFolder.getName();
                    builder.module = builder.getModule(moduleName);
                    progress.worked(10);

                    if (progress.isCanceled()) {
                        return Status.CANCEL_STATUS;
                    }

                    HLogger.getLogger().debug("Build Module: prepare folder");
                    builder.prepareModuleFolder(progress.newChild(10));

                    if (progress.isCanceled()) {
                        return Status.CANCEL_STATUS;
                    }

                    HLogger.getLogger().debug("Build Module: build ospaces");
                    builder.buildOSpaces(progress.newChild(80));

                    if (progress.isCanceled()) {
                        return Status.CANCEL_STATUS;
                    }

                    // Supplemental files are copied only for modules that are not yet installed.
                    if (isModuleInstalled(moduleName) == false) {
                        HLogger.getLogger().debug("Build module: copy supplemental files.");
                        builder.copySupplementalFiles(progress.newChild(10));
                    }

                } catch (CoreException cx) {
                    return new Status(IStatus.ERROR, OclipsePlugin.getID(), Messages.BuildModule_failed, cx);
                } finally {
                    HLogger.getLogger().debug("Build module: finish build context");
                    // Always runs, including on cancel and error, so the build context is finished
                    // on every exit path.
                    BuildContext.getContext().finish();

                    if (monitor != null) {
                        monitor.done();
                    }
                    HLogger.getLogger().debug("Build module: done");
                }

                return Status.OK_STATUS;
            }

        };

        // The workspace build rule keeps this job from running at the same time as a workspace
        // build.
        buildModuleJob.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
        buildModuleJob.schedule();
    }

    /**
     * Prepare the module folder in the workspace to receive the compiled modules.
     * Creates necessary folders for OSpace compilation.
     * @param monitor the progress monitor
     * @throws CoreException if an error occurs
     */
    private void prepareModuleFolder(IProgressMonitor monitor) throws CoreException {
        try {
            SubMonitor progress = SubMonitor.convert(monitor, 3);
            progress.subTask(Messages.BuildModule_prepareFolder);

            IFolder moduleFolder = module.getModuleFolder().getFolder();
            progress.worked(1);

            // The folder is created through java.io rather than the workspace API. The refresh
            // below is what makes the workspace see it. An existing folder is left as it is.
            File ospaceRoot = new File(moduleFolder.getLocation().toString(), "ospace");
            ospaceRoot.mkdirs();
            progress.worked(1);

            HLogger.getLogger().debug("Build module: refresh folder '%s'", moduleFolder.getFullPath().toOSString());
            moduleFolder.refreshLocal(IFolder.DEPTH_INFINITE, progress.newChild(1));


        } finally {
            if (monitor != null) {
                monitor.done();
            }
            HLogger.getLogger().debug("Build module: prepare folder, done.");
        }
    }

    /**
     * Return the module of the specified name, creating it as necessary.
     * @param name the module name
     * @return the module
     * @throws CoreException if an error occurs
     */
    private IOScriptModule getModule(String name) throws CoreException {
        // Modules are looked up and created under the lower-case name.
        name = name.toLowerCase();

        IOScriptModuleFragment moduleFragment = server.getModuleFragment();
        if (moduleFragment == null) {
            throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(),
                    String.format("Unable to fetch module %s - is the Server running?", name)));
        }
        IOScriptModule module = moduleFragment.getModule(name);
        // The version is read from the ini file only when the module is first created; an existing
        // module keeps its version.
        if (module == null) {
            String version = getModuleVersion(name);
            module = new OScriptModule(server, name, version, ModuleFolder.Location.STAGING);
            moduleFragment.addModule(module);
            OScriptModelManager.getOScriptModel().notifyOScriptElementListeners(
                    new OScriptElementChangeEvent(moduleFragment, module, OScriptElementChangeEvent.CHILD_ADDED));
        }

        return module;
    }

    /**
     * Determine if the given module is installed.
     * @param name the module name
     * @return true if the module is installed, false otherwise
     */
    private boolean isModuleInstalled(String name) {
        OScriptModel model = (OScriptModel) OScriptModelManager.getOScriptModel();
        IProject serverProject = DiagUtil.getWorkspaceServerProject();

        // The installed-module list comes from the workspace server project, not from the server
        // of the selected folder.
        IOScriptServer server = model.getServer(serverProject);
        ModuleManager moduleManager = ModuleManager.getInstance(server.getEclipseProject());

        return moduleManager.getInstalledModuleNames().contains(name);
    }

    /**
     * Return the module version.
     * @param name the module name
     * @return the version
     * @throws CoreException
     */
    private String getModuleVersion(String name) throws CoreException {
        try {
            IniFile iniFile =
                    IniFile.getIniFile(moduleSourceFolder.getFile(new StringBuilder(name).append(".ini").toString()));
            // Reloaded so that edits made since the last read are seen.
            iniFile.refresh();
            String version = iniFile.getPref("description", "Version");
            Matcher m = MODULE_VERSION_PATTERN.matcher(version);
            // A missing match fails the whole module lookup, and no module is added.
            if (m.matches() == false) {
                throw new CoreException(new Status(
                        IStatus.ERROR,
                        OclipsePlugin.getID(),
                        MessageFormat.format(Messages.BuildModule_invalidVersion__0__,
                                version)));

            }
            return String.format("%s_%s_%s", m.group(1), m.group(2), m.group(3));
        } catch (IOException e) {
            throw new CoreException(
                    new Status(
                            IStatus.ERROR,
                            OclipsePlugin.getID(),
                            MessageFormat.format(Messages.BuildModule_readFile__0__failed,
                                    name), e));
        }
    }
    /**
     * Builds OSpaces for the module.
     * @param monitor the progress monitor
     * @throws CoreException if an error occurs
     */
    private void buildOSpaces(IProgressMonitor monitor) throws CoreException {
        TypeDigest digest = null;
        try {
            SubMonitor progress = SubMonitor.convert(monitor, 100);

            // Problem markers from earlier builds are cleared from the whole source subtree first,
            // so only this build's problems remain.
            moduleSourceFolder.deleteMarkers("com.weldero.cside.ospaceProblemMarker", true, IResource.DEPTH_INFINITE);
            progress.worked(5);

            // One TypeDigest is shared by every OSpace compiled in this build.
            digest = new TypeDigest(module.getOScriptServer());
            progress.worked(5);

            // Each member gets two units, one for parsing and one for building. With 4 members
            // that is 8 units, and after the first member 6 remain, whether it was compiled or
            // skipped.
            int workRemaining = moduleSourceFolder.members().length * 2;
            final SubMonitor loopProgress = progress.newChild(90).setWorkRemaining(workRemaining);

            for (IResource potentialOSpaceFolder : moduleSourceFolder.members()) {
                HLogger.getLogger().debug("Build ospaces: '%s'", potentialOSpaceFolder.getFullPath().toOSString());

                // skip folders that contain no source
                if (doesFolderContainSource(potentialOSpaceFolder)) {
                    // Package (OSpace) name
                    final String ospaceName = potentialOSpaceFolder.getName();

                    loopProgress.subTask(MessageFormat.format(Messages.BuildModule_buildOSpace__0__, ospaceName));
                    HLogger.getLogger().debug("Build ospaces: compiling '%s'", ospaceName);

                    OLLCompiler compiler = new OLLCompiler(digest, module, ospaceName);
                    HLogger.getLogger().debug("Build ospaces: parseTree '%s'", ospaceName);
                    compiler.parseTree(loopProgress.newChild(1));
                    HLogger.getLogger().debug("Build ospaces: build ospace '%s'", ospaceName);
                    compiler.buildOSpace(loopProgress.newChild(1));
                }
                // Skipped members still use up their two units, so the bar advances evenly.
                workRemaining -= 2;
                loopProgress.setWorkRemaining(workRemaining);
            }
        } finally {
            // The digest holds a native VM object, so it is freed when a member fails to build too.
            if (digest != null) {
                digest.close();
            }
            if (monitor != null) {
                monitor.done();
            }
            HLogger.getLogger().debug("Build ospaces: done");
        }
    }

    /**
     * Enables user to add non-OSpace source to module folder. Those added files are copied to OT_HOME
     * when the module is built and not yet installed.
     * @param monitor the progress monitor
     * @throws CoreException if an error occurs
     */
    private void copySupplementalFiles(IProgressMonitor monitor) throws CoreException {
        try {
            final SubMonitor progress = SubMonitor.convert(monitor, 1);
            // Current time in milliseconds, shared by every file backed up in this run. Backup
            // names from separate runs do not collide.
            final String backupExtension = String.valueOf(new Date().getTime());

            OclipsePlugin.log(Messages.BuildModule_copySupplementalFiles);
            progress.subTask(Messages.BuildModule_copySupplementalFiles);
            copyTree(moduleSourceFolder, module, backupExtension, progress.newChild(1));
            OclipsePlugin.log(Messages.BuildModule_copySupplementalFilesCompleted);

        } finally {
            if (monitor != null) {
                monitor.done();
            }
        }
    }

    /**
     * Copy all files in the module source to the OT_HOME module folder.
     * @param resource the resource to copy
     * @param module the module to copy the resource to
     * @param backupExtension the extension to apply to backup the destination file
     * @param monitor the progress monitor
     * @throws CoreException if an error occurs
     */
    private void copyTree(final IResource resource, final IOScriptModule module, final String backupExtension,
            final IProgressMonitor monitor) throws CoreException {
        try {

            final SubMonitor progress = SubMonitor.convert(monitor);

            // Core modules never receive supplemental files; the attempt is only logged as an
            // error.
            if (module.isCoreModule()) {
                OclipsePlugin.logError(MessageFormat.format(Messages.BuildModule_coreModuleNoSupplementalFiles__0__,
                        module.getName()));
                return;
            }

            // Refreshed first so that files changed outside the workspace are visited and copied.
            resource.refreshLocal(IResource.DEPTH_INFINITE, null);

            // only do workspace work if resource is container
            if (resource instanceof IContainer) {
                ((IContainer) resource).accept(new IResourceVisitor() {

                    public boolean visit(IResource visitingResource) throws CoreException {

                        // The total count of visited resources is unknown, so each visit resets
                        // the remaining work to 100 and takes one unit. The bar keeps moving
                        // without ever reaching its end early.
                        SubMonitor visitProgress = progress.setWorkRemaining(100).newChild(1);

                        try {

                            // Any folder below the root with a .os file anywhere below it is
                            // pruned with its whole subtree, since OSpace source is compiled rather
                            // than copied.
                            // Files always get false from this check, so they fall through to the
                            // copy.
                            if (!visitingResource.equals(resource) && doesFolderContainSource(visitingResource)) {
                                return false;
                            }

                            IResource destination = getDestinationFile(visitingResource, module);
                            if (destination == null) {
                                return false;
                            }

                            // if folder and destination folder does not exists
                            // create it
                            if ((visitingResource instanceof IFolder) && !destination.exists()) {
                                ResourceUtils.prepareFolder((IFolder) destination);
                            }


                            if (visitingResource instanceof IFile) {
                                copyFileToOTHomeModuleLocation(visitingResource, (IFile) destination, backupExtension,
                                        visitProgress);

                            }

                        } finally {
                            visitProgress.worked(1);
                        }
                        return true;
                    }
                }, IResource.DEPTH_INFINITE, IContainer.INCLUDE_TEAM_PRIVATE_MEMBERS);
            }
        } finally {
            if (monitor != null) {
                monitor.done();
            }
        }
    }

    /**
     * Returns the destination file resource, given a source workspace resource.
     * @param source - workspace resource being installed
     * @param module - module to which the source file belongs to
     * @return IResource representing the destination resource; if resource does not exist, returned anyway
     * @throws CoreException trouble finding or creating the destination resource
     */
    private IResource getDestinationFile(IResource source, final IOScriptModule module) throws CoreException {
        IFolder moduleFolder = module.getModuleFolder().getFolder();
        // The path is taken relative to the module source folder, then its first segment is
        // dropped. If the source folder is /P/S and the source is /P/S/X/d/f.txt, this gives
        // X/d/f.txt, then d/f.txt, which is resolved under the module folder.
        IPath sourceRelativePath =
                source.getFullPath().makeRelativeTo(module.getSourceFolder().getFolder().getFullPath()).removeFirstSegments(1);

        // Stays null for anything that is neither a file nor a folder; the visitor then prunes it.
        IResource destinationFile = null;

        if (source instanceof IFile) {
            destinationFile = moduleFolder.getFile(sourceRelativePath);
        } else if (source instanceof IFolder) {
            destinationFile = moduleFolder.getFolder(sourceRelativePath);
        }

        return destinationFile;

    }


    /**
     * Copies a supplemental file to the module location in OT_HOME. If the file already exists there,
     * it is moved to a backup location next to it in order to be able to rollback in case of failure.
     * At the end the backup is deleted.
     * @param resource - resource being installed
     * @param destination - pre-determined destination location
     * @param backupExtension the extension appended to the backup file name
     * @param monitor the progress monitor
     * @throws CoreException issue encountered either during copying steps or rollback steps
     */
    private void copyFileToOTHomeModuleLocation(IResource resource, IFile destination,
            String backupExtension, IProgressMonitor monitor) throws CoreException {
        try {
            final SubMonitor progress = SubMonitor.convert(monitor, 4);

            IPath backupFile =
                    destination.getParent().getFullPath().append(destination.getName() + "." + backupExtension);
            boolean destinationBackedUp = false;
            try {
                // back up file in OT_HOME
                if (destination.exists()) {
                    // The existing file is flagged team-private before it is moved to the backup
                    // name.
                    destination.setTeamPrivateMember(true);
                    // moveFile only returns true or throws. If the move fails, destinationBackedUp
                    // stays false, so neither the rollback nor the backup delete runs.
                    destinationBackedUp = moveFile(destination.getFullPath(), backupFile, progress.newChild(1));
                }

                // install
                resource.copy(destination.getFullPath(), true, progress.newChild(1));

            } catch (CoreException e) {
                OclipsePlugin.logError(MessageFormat.format(Messages.BuildModule_copy__0__to__1__Failed,
                        resource.getFullPath().toOSString(), destination.getFullPath().toOSString()));

                if (destinationBackedUp) {
                    OclipsePlugin.log(MessageFormat.format(Messages.BuildModule_rollback__0__from__1__,
                            destination.getFullPath().toOSString(), backupFile.toOSString()));

                    // if there was old file, restore back the old content
                    moveFile(backupFile, destination.getFullPath(), progress.newChild(1));

                    // clear the team private member flag on the restored file
                    destination.setTeamPrivateMember(false);

                    OclipsePlugin.log(Messages.BuildModule_rollbackSuccess);
                }
                throw e;
            } finally {
                // Runs after both success and rollback. After a rollback the backup has already
                // been moved back, so deleteFile finds nothing and does nothing.
                if (destinationBackedUp) {
                    deleteFile(backupFile, progress.newChild(1));
                }
            }

        } finally {
            if (monitor != null) {
                monitor.done();
            }
        }
    }

    /**
     * Deletes a file if it exists.
     * @param target the location of the file to delete
     * @param monitor a progress monitor, or null if progress reporting is not desired
     * @throws CoreException Trouble found when trying to delete file
     */
    private void deleteFile(IPath target, IProgressMonitor monitor) throws CoreException {
        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(target);

        // Absent files are ignored, so callers may delete paths that might not exist.
        if (file.exists()) {
            file.delete(true, monitor);
        }

    }

    /**
     * Moves a file to a new location, replacing any file already there.
     * @param oldPath the old location of the file
     * @param newPath the new location of the file
     * @param monitor a progress monitor, or null if progress reporting is not desired
     * @return true once the file has been moved
     * @throws CoreException Trouble found when trying to move file
     */
    private boolean moveFile(IPath oldPath, IPath newPath, IProgressMonitor monitor) throws CoreException {
        try {
            final SubMonitor progress = SubMonitor.convert(monitor, 2);

            IFile oldFile = ResourcesPlugin.getWorkspace().getRoot().getFile(oldPath);

            // destination resource, if exists, must be deleted or move/copy operation will fail
            deleteFile(newPath, progress.newChild(1));

            oldFile.move(newPath, true, progress.newChild(1));

        } finally {
            if (monitor != null) {
                monitor.done();
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.weldero.oclipse.ui.navigator.AbstractNavigatorAction#getActionGroup()
     */
    public String getActionGroup() {
        return "group.build";
    }

}
