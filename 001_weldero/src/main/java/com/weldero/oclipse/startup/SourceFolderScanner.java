/*
 * Walks a server's source folders on disk as a workspace job and registers every folder and file
 * it recognizes in the OScript model's resource map. runInWorkspace iterates the model's source
 * folders. scanSourceFolder creates module source folders for unknown modules that carry a
 * matching .ini file, and descends into modules the server already knows. scanModule maps OSpace
 * folders and links html folders, and scanPackage recurses through packages, mapping object files
 * and recreating subpackages from stored folder properties. When a run ends, every listener in a
 * static set shared by all instances is told, and the run counts toward XlatePopulator's
 * completion threshold.
 */
package com.weldero.oclipse.startup;

import com.weldero.cside.diag.ProfilingManager;
import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.IHLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.PersistentPropertyNames;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptModuleFragment;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.ModuleSourceFolder;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.PackageName;
import com.weldero.oclipse.model.oscript.impl.OScriptPackage;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * traverses the ISourceFolder hierarchy creating package and space instances
 * as needed
 */
public class SourceFolderScanner extends WorkspaceJob
{
    /**
     * Static and shared by every scanner job. It is a concurrent key set so listeners can be added
     * or removed while notifyListeners iterates it.
     */
    private static Set<ISourceFolderScannerListener> listeners = ConcurrentHashMap.newKeySet();

    private IOScriptServer server;
    private IOScriptModel model;
    /**
     * Status of the current run. It is reset to OK at the start of each runInWorkspace and
     * replaced by an ERROR status when a CoreException escapes a folder scan.
     */
    private IStatus result;

    /**
     * Construct a source folder scanning job for the given server
     *
     * @param server the server instance to check the source folders for
     */
    public SourceFolderScanner(IOScriptServer server)
    {
        super("Source Folder Scanner");
        Assert.isNotNull(server);
        this.server = server;
        this.model = OScriptModelManager.getOScriptModel();
    }


    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException
    {
        long start = System.currentTimeMillis();
        try {
            List<ISourceFolder> sourceFolders = model.getSourceFolders(server);

            // One unit of work per source folder; each folder gets a one-unit child monitor for
            // its own scan.
            SubMonitor progress = SubMonitor.convert(monitor, sourceFolders.size());
            result = Status.OK_STATUS;

            try {
                for (ISourceFolder sourceFolder:sourceFolders) {
                    scanSourceFolder(sourceFolder, progress.newChild(1));
                }
            } catch (CoreException e) {
                // A CoreException stops the loop, so later folders are not scanned. Listeners are
                // still notified, and the error becomes the job's result.
                result = new Status(IStatus.ERROR, OclipsePlugin.getID(), e.getMessage(), e);
            }
            notifyListeners();
            return result;
        } finally {
            if (monitor != null)
                monitor.done();
            final long duration = System.currentTimeMillis() - start;
            ProfilingManager.getManager().profile("Source folder scan job finished in %d ms", duration);
            OclipsePlugin.log(String.format("Source folder scan job finished in %d ms", duration));
            // This sits in finally so the completion count advances even when the scan throws.
            // XlatePopulator starts its work once two completions have been counted.
            XlatePopulator.workerJobCompleted();
        }
    }


    /**
     * If a source folder is added for the specified server, add module source
     * folders to it for the specified source folder.
     *
     * @param sourceFolder the source folder to scan for modules
     * @param monitor the progress monitor for the scan
     * @throws CoreException
     */
    public void scanSourceFolder(ISourceFolder sourceFolder, IProgressMonitor monitor) throws CoreException {
        try {
            IOScriptModuleFragment modules = server.getModuleFragment();
            IFolder sourceFolderResource = sourceFolder.getFolder();
            // The source folder itself is mapped first, so it resolves in the model even when it
            // holds no module folders.
            model.addToResourceMap(sourceFolderResource, sourceFolder);

            SubMonitor progress = SubMonitor.convert(monitor, sourceFolderResource.members().length);
            for (IResource potentialModuleFolder: sourceFolderResource.members()) {
                String name = potentialModuleFolder.getName();
                progress.subTask(String.format("Scanning: %s : %s", sourceFolder.getDisplayPath(false), name));

                // The lookup uses the member's name. A folder counts as a new module folder when
                // it contains a file named after itself, e.g. folder "mymod" holding
                // "mymod/mymod.ini".
                IOScriptModule potentialModule = modules.getModule(name);
                if (potentialModuleFolder instanceof IFolder) {
                    IFolder folder = (IFolder) potentialModuleFolder;
                    IFile iniFile = folder.getFile(name + ".ini");
                    boolean iniFileExists = iniFile.exists();

                    boolean initialized = false;
                    // A ModuleSourceFolder is built only for folders the server does not yet know
                    // as modules. If initialization fails, the error is logged and the folder is
                    // skipped instead of aborting the scan.
                    if (potentialModule == null && iniFileExists) {
                        ModuleSourceFolder moduleSource = new ModuleSourceFolder(folder, iniFile);
                        try {
                            moduleSource.initialize();
                            initialized = true;
                        } catch (CoreException | IOException e) {
                            IHLogger logger = HLogger.getLogger();
                            logger.error("SourceFolderScanner error while processing %s ", moduleSource.getName());
                            logger.error(e);
                        }
                        if (initialized) {
                            HLogger.getLogger().debug("sourceFolder.addModuleSourceFolder(moduleSource)");
                            sourceFolder.addModuleSourceFolder(moduleSource);
                        }
                    }

                    // Only modules already known to the server are mapped and scanned. A module
                    // source folder added just above is not scanned in this pass, because
                    // potentialModule is still null for it.
                    if (potentialModule != null) {
                        HLogger.getLogger().trace("SourceFolderScanner model.addToResourceMap(%s,%s)", potentialModuleFolder, potentialModule);
                        model.addToResourceMap(potentialModuleFolder, potentialModule);
                        scanModule(potentialModule, progress.newChild(1));
                    }
                }
            }
        } finally {
            if (monitor != null)
                monitor.done();
        }
    }

    /**
     * If a source folder is configured as a module source folder (the
     * foldername matches the modulename), add OSpace instances for each
     * subfolder in the module source folder.
     *
     * @param module module to scan for OSpaces
     * @param monitor the progress monitor for the scan
     * @throws CoreException
     */
    public void scanModule(IOScriptModule module, IProgressMonitor monitor) throws CoreException
    {
        try {
            IFolder folder = module.getModuleSourceFolder();

            // Modules without a configured source folder are skipped, and the monitor is still
            // marked done by the finally block.
            if (folder == null)
                return;

            for (IResource potentialOSpaceFolder:folder.members()) {
                // Subfolders are matched to OSpaces by folder name. A matching OSpace takes
                // precedence over the html check below, even for a folder named html.
                IOSpace potentialOSpace = module.getOSpace(potentialOSpaceFolder.getName());
                if (potentialOSpaceFolder instanceof IFolder) {
                    if (potentialOSpace != null) {
                        model.addToResourceMap(potentialOSpaceFolder, potentialOSpace);
                        scanPackage(potentialOSpace);
                    } else if ("html".equals(potentialOSpaceFolder.getName().toLowerCase())) {
                        scanHtmlFolder(module, potentialOSpaceFolder);
                    } else {
                        HLogger.getLogger().trace("SourceFolderScanner scanModule(%s), ignore folder(not part of module) %s", module, potentialOSpaceFolder);
                    }
                }
            }
        } finally {
            if (monitor != null)
                monitor.done();
        }
    }

    /**
     * Links each html file below the given source folder with the file at the
     * same relative path in the module's html folder by setting session
     * properties on both files.
     *
     * @param module the module owning the html folder
     * @param folder the html source folder to scan
     */
    private void scanHtmlFolder(IOScriptModule module, IResource folder) {
        QualifiedName sessionPropSource = new QualifiedName(OclipsePlugin.getID(),"weblingo.source.path");
        QualifiedName sessionPropTarget = new QualifiedName(OclipsePlugin.getID(), "weblingo.target.path");
        // The link targets live in the html folder inside the module's own folder, not in the
        // scanned source folder.
        IFolder htmlLocation = module.getModuleFolder().getFolder().getFolder("html");
        try {
            folder.accept(new IResourceVisitor() {
                @Override
                public boolean visit(IResource source) throws CoreException {
                    if (source instanceof IFile && "html".equalsIgnoreCase(source.getFileExtension())) {
                        // E.g. source /p/src/mod/html/a/b.html under folder /p/src/mod/html gives
                        // a/b.html, which is looked up as html/a/b.html under the module folder.
                        IPath targetPath = source.getFullPath().makeRelativeTo(folder.getFullPath());
                        IFile target = htmlLocation.getFile(targetPath);
                        // Only pairs whose target exists are linked. Session properties are not
                        // persisted, so the links last only for the current workspace session. A
                        // failure on one pair is logged and the walk continues.
                        if (target != null && target.exists()) {
                            try {
                                target.setSessionProperty(sessionPropSource, source.getFullPath().toOSString());
                                source.setSessionProperty(sessionPropTarget, target.getFullPath().toOSString());
                            } catch (CoreException e) {
                                OclipsePlugin.log(e);
                            }
                        }
                        // Html files have no children, so false ends this branch. Every other
                        // resource returns true so the visitor keeps descending into subfolders.
                        return false;
                    }
                    return true;
                }
            });
        } catch (CoreException e) {
            OclipsePlugin.log(e);
        }
    }

    /**
     * If files and folders found in a space or package are objects or
     * packages, update the model.
     *
     * @param pkg the package to scan for objects and packages
     * @throws CoreException
     */
    public void scanPackage(IOScriptPackage pkg) throws CoreException {
        HLogger.getLogger().trace("SourceFolderScanner scanPackage(%s), ", pkg);
        for (IResource member:pkg.getFolder().members()) {
            if (member instanceof IFile) {
                // The persistent FILE_OBJECTNAME property keeps a file's object name across
                // sessions, so it must be checked against the file's current location.
                String propName = member.getPersistentProperty(PersistentPropertyNames.FILE_OBJECTNAME);

                if (propName!=null) {
                    //sanity check: the stored object name must match the end of the file path,
                    //otherwise the property is stale and needs to be cleared
                    StringBuilder sb = new StringBuilder();
                    // The full path segments are joined with "::" and the extension is dropped.
                    // E.g. /p/src/mod/osp/pkg/Obj.os becomes "p::src::mod::osp::pkg::Obj", which
                    // must end with the stored name, compared case-insensitively.
                    for (String segment:member.getFullPath().segments()) {
                        if (sb.length()>0)
                            sb.append("::");
                        sb.append(segment);
                    }
                    String filenameObj = sb.toString();
                    filenameObj = filenameObj.substring(0, filenameObj.lastIndexOf("."));

                    if (!filenameObj.toLowerCase().endsWith(propName.toLowerCase())) {
                        // Clearing both the property and propName lets the block below write a
                        // fresh name if the package still resolves the file to an object.
                        member.setPersistentProperty(PersistentPropertyNames.FILE_OBJECTNAME, null);
                        propName = null;
                    }
                }
                // Files the package does not resolve to an object stay unmapped, though a stale
                // property on them has already been cleared.
                IOSpaceObject object = pkg.getObjectByFilename((IFile) member);
                if (object != null) {
                    // The property is written only when it was missing or just cleared, so a valid
                    // stored name is left as it is.
                    if (propName==null)
                        member.setPersistentProperty(PersistentPropertyNames.FILE_OBJECTNAME, object.getFullyQualifiedName().toString());
                    model.addToResourceMap(member, object);
                }
            } else if (member instanceof IFolder) {
                IOScriptPackage subpackage = pkg.getSubPackage(member.getName());
                if (subpackage==null) {
                    // When the model has no subpackage for a folder, a package name stored on the
                    // folder lets the package be recreated. Element listeners then receive
                    // CHILD_ADDED with the parent package as source.
                    String packageNameStr = member.getPersistentProperty(PersistentPropertyNames.FOLDER_PACKAGENAME);
                    
                    if (packageNameStr!=null) {
                        PackageName pkgName = PackageName.getPackageName(packageNameStr);
                        subpackage = new OScriptPackage(pkg.getOSpace(), pkg, pkgName);
                        model.notifyOScriptElementListeners(new OScriptElementChangeEvent(pkg, subpackage, OScriptElementChangeEvent.CHILD_ADDED));
                    }
                }
                if (subpackage!=null) {
                    model.addToResourceMap(member, subpackage);
                    // Recursion follows folder nesting, so each mapped subfolder's files and
                    // folders are processed before the next sibling.
                    scanPackage(subpackage);
                }
            }
        }
    }

    /**
     * Scans the module source folder for the folder of the given OSpace and,
     * if found, maps it and scans its packages.
     *
     * @param module
     * @param ospace
     * @throws CoreException
     */
    public void scanModuleForOSpace(IOScriptModule module, IOSpace ospace) throws CoreException {
        for (IResource potentialOSpaceFolder:module.getModuleSourceFolder().members()) {
            IOSpace potentialOSpace = module.getOSpace(potentialOSpaceFolder.getName());
            // The OSpace is compared by identity, so only the exact instance the module returns
            // for that folder name matches. The loop stops after the first match, and nothing
            // happens if no folder matches.
            if (potentialOSpaceFolder instanceof IFolder && potentialOSpace==ospace) {
                model.addToResourceMap(potentialOSpaceFolder, potentialOSpace);
                scanPackage(potentialOSpace);
                break;
            }
        }
    }

    /**
     * Called once per run, after all folders are scanned or after the first error, so listeners
     * fire even for a failed scan.
     */
    private void notifyListeners() {
        listeners.forEach(listener->{
            if (listener != null){
               listener.scanComplete();
            }
        });    
    }


    /**
     * Registration is static, so a listener hears from every scanner job rather than from one
     * instance.
     */
    public static void addListener(ISourceFolderScannerListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(ISourceFolderScannerListener listener) {
        listeners.remove(listener);
    }
}
