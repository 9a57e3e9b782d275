/*
 * Compiles one ospace's source folder into an OLL file through the project's script VM. The
 * backend's loaded copy of the ospace is swapped for the new build. Callers must run parseTree
 * first, which asks the VM for a native builder handle using the shared type digest. Next comes
 * buildOLL or buildOSpace, and last close to free that handle. buildOLL closes the loaded ospace,
 * backs it up and compiles into the build folder. It then copies the result over the ospace's own
 * OLL file and reopens it from there. On failure it reopens the original file instead. Both the
 * model object in ospace and the builder handle are shared across these calls.
 */
package com.weldero.oclipse.builder.oscript;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.OclipseUtils;
import com.weldero.oclipse.builder.BuildContext;
import com.weldero.oclipse.builder.Messages;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.impl.OSpace;
import com.weldero.oclipse.startup.SourceFolderScanner;
import com.weldero.oclipse.vm.NoVMException;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.OSpaceDTO;
import com.weldero.oscript.compiler.OScriptParseException;
import com.weldero.oscript.compiler.OScriptSourceCompilerListener;

import java.rmi.RemoteException;
import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class OLLCompiler
{
    public static String STARTUP_SCRIPT_NAME = "Startup";
    /**
     * Handle of the native OLL builder returned by the VM. -1 means parseTree has not produced one
     * yet, and buildOLL and close both test for it. 0 is the VM's failure result, which parseTree
     * turns into a parse exception.
     */
    private long builderPtr = -1;
    private IOScriptServer server;
    private String ospaceName;
    /**
     * Compiled OLL inside the project's build folder. It is set by buildOLL and deleted again in
     * buildOLL's finally block once it has been copied to the ospace's own OLL location.
     */
    private IFile ollFile;
    private IFolder ospaceSourceFolder;
    private IFolder buildFolder;
    private IOScriptVM vm;
    private IOScriptModule module;
    /**
     * Model object for the ospace. It is either given by the second constructor or looked up from
     * the backend in buildOLL. It is replaced each time the ospace is re-added from the backend.
     */
    private IOSpace ospace;
    private TypeDigest digest;
    /**
     * Created in parseTree and passed to both parseTree and compileOLL on the VM, so the same
     * listener instance sees parsing and compilation.
     */
    private OScriptSourceCompilerListener listener;

    /**
     * The source folder is the upper-cased ospace name under the module's source folder, so
     * "MyOSpace" maps to folder "MYOSPACE". The VM may come back null here; parseTree and buildOLL
     * check it before use.
     */
    public OLLCompiler(TypeDigest digest, IOScriptModule module, String ospaceName) throws CoreException
    {
        this.digest = digest;
        this.ospaceName = ospaceName;
        this.module = module;
        this.server = module.getOScriptServer();

        ospaceSourceFolder = module.getModuleSourceFolder().getFolder(ospaceName.toUpperCase());
        vm = VMRegistry.getInstance().getVM(server.getEclipseProject());
    }
    
    /**
     * Takes folder, module and server from an existing ospace and keeps the ospace itself.
     * buildOLL then skips the backend lookup, and the file scan after the build runs for it.
     */
    public OLLCompiler(TypeDigest digest, IOSpace ospace) throws CoreException
    {
    	this.digest = digest;
    	this.ospaceName = ospace.getName();
    	this.module = ospace.getModule();
    	this.server = ospace.getOScriptServer();
    	
    	ospaceSourceFolder = ospace.getFolder();
    	vm = VMRegistry.getInstance().getVM(server.getEclipseProject());
    	
    	this.ospace = ospace;
    }

    /**
     * Progress is split into 3 units: 1 once the listener and path are ready and 2 after the VM
     * call. A RemoteException also triggers a VM vitality check before it is rethrown as a core
     * exception.
     */
    public void parseTree(IProgressMonitor monitor) throws CoreException
    {
        try {
            SubMonitor progress = SubMonitor.convert(monitor, 3);

            progress.subTask(MessageFormat.format(Messages.Build_OScript_Parsing__0__, ospaceName));
            OclipsePlugin.log(MessageFormat.format(Messages.Build_OScript_Parsing__0__, ospaceName));

            if(vm == null) {
                throw new NoVMException();
            }

            try {
                HLogger.getLogger().debug("Parse tree: create compiler listener.");
                listener = new OScriptSourceCompilerListener(ospaceSourceFolder.getProject());
                // The VM is given an absolute file-system path, not a workspace path, because it
                // reads the sources directly from disk.
                String ospacePath = ospaceSourceFolder.getRawLocation().makeAbsolute().toOSString();
                progress.worked(1);
                HLogger.getLogger().debug("Parse tree for '%s'", new Object[] {ospaceName});
                builderPtr = vm.parseTree(ospaceName, ospacePath, digest.getNativePointer(), listener);
                progress.worked(2);
            } catch(RemoteException rx) {
                VMRegistry.getInstance().checkVitality(server.getEclipseProject());
                throw new OclipseCoreException(MessageFormat.format(Messages.Build_OScript_Build_OSpace__0__Failed, ospaceName), rx);
            }

            HLogger.getLogger().debug("Parse tree: done, builderPtr = %d", builderPtr);
            // A 0 handle means the VM could not parse the tree. builderPtr keeps that 0, so
            // buildOLL's -1 check passes, but the exception thrown here stops the normal build
            // flow first.
            if(builderPtr == 0) {
                HLogger.getLogger().error("OLLCompiler.parseTree buildPtr is null for ospace %s", new Object[] {ospaceName});
                throw new OScriptParseException(MessageFormat.format(Messages.Build_OScript_Failed_Parse_OSpace__0__, ospaceName));
            }
        }
        finally {
            // The caller's monitor is finished even when the VM is missing or parsing throws.
            if(monitor != null) {
                monitor.done();
            }
            HLogger.getLogger().debug("parse tree finished.");
        }
    }

    /**
     * Rescans the module for this ospace's source files, which picks up files created during the
     * build. It does nothing while no ospace object is known.
     */
    private void addToResourceMap() throws CoreException
    {
        if(ospace != null) {
            SourceFolderScanner scanner = new SourceFolderScanner(server);
            scanner.scanModuleForOSpace(module, ospace);
        }
    }

    /**
     * Requires a successful parseTree on this instance. The VM must be present and builderPtr and
     * listener set, or an exception is thrown before any file is touched.
     */
    public void buildOLL(IProgressMonitor monitor) throws CoreException
    {
        try {
            // The file name is the lower-cased ospace name plus the plugin's OLL extension, so
            // "MyOSpace" becomes "myospace" followed by that extension.
            String ollFileName = new StringBuilder(ospaceName.toLowerCase()).append(OclipseUtils.getOLLExtension()).toString();
            // Seven units: path setup, closing, backup, compile, refresh, derived flag and the
            // one-unit child for the copy step.
            SubMonitor progress = SubMonitor.convert(monitor, 7);

            HLogger.getLogger().debug("Building OLL: '%s'", new Object[] { ollFileName });
            if(vm == null) {
                throw new NoVMException();
            }
            HLogger.getLogger().debug("Building OLL: '%s' - vm available", new Object[] { ollFileName });

            if(builderPtr == -1 || listener == null) {
                // something went wrong in parseTree
                throw new IllegalStateException(MessageFormat.format(Messages.Build_OScript_Source_Tree_Cannot_Be_Parsed__0__, ospaceName));
            }
            HLogger.getLogger().debug("Building OLL: '%s' - builder and listener checked", new Object[] { ollFileName });

            // The compiled file goes into the project's build folder rather than next to the
            // loaded OLL. The loaded file stays in place until the copy step replaces it.
            buildFolder = module.getSourceFolder().getOScriptProject().createBuildFolder();
            ollFile =  buildFolder.getFile(ollFileName);
            IPath ollPath = ollFile.getRawLocation().makeAbsolute();
            HLogger.getLogger().debug("Building OLL: '%s' - oll path = '%s'", new Object[] { ollFileName, ollPath.toOSString() });
            progress.worked(1);

            try {
                HLogger.getLogger().debug("Building OLL: '%s' - open ospace", new Object[] { ollFileName });
                // we need to close and unload the ospace if the backend contains it;
                // for this we need an ospace object that references the opened ospace in the backend,
                // created here from the ospaceDTO if not given
                if(ospace == null) {
                    // Asks the backend whether it has this ospace open. Its DTO is wrapped in a
                    // model object so the close below can go through the model as well.
                    OSpaceDTO ospaceDTO = vm.getOSpace(ospaceName);
                    if(ospaceDTO != null) {
                        ospace = new OSpace(module, ospaceDTO);
                    }
                }

                // With no model object, only the VM is asked to close the ospace by name.
                if(ospace == null) {
                    // compilation without prior loading
                    HLogger.getLogger().debug("Building OLL: '%s' - ospace == null, close by name", new Object[] { ollFileName });
                    vm.closeOSpace(ospaceName);
                }
                else {
                    // this could be a compile while load
                	HLogger.getLogger().debug("Building OLL: '%s' - remove ospace from module", new Object[] { ollFileName });
                    // Removal from the module and the resource map comes before closing, so the
                    // model no longer lists an ospace the backend has dropped.
                    module.removeOSpace(ospace.getName());
                    HLogger.getLogger().debug("Building OLL: '%s' - remove ospace from model", new Object[] { ollFileName });
                    OScriptModelManager.getOScriptModel().removeFromResourceMap(ospace);
                    HLogger.getLogger().debug("Building OLL: '%s' - close ospace", new Object[] { ollFileName });
                    ospace.close();
                }
                progress.worked(1);

                progress.subTask(MessageFormat.format(Messages.Build_OScript_Create_Backup__0__, ospaceName));
                HLogger.getLogger().debug("Building OLL: '%s' - create backup", new Object[] { ollFileName });
                // Runs after the ospace is closed and before compileOLL writes anything. The
                // ospace passed in may still be null when the backend had none open.
                BuildContext.getContext().backup(ospace);
                progress.worked(1);

                progress.subTask(MessageFormat.format(Messages.Build_OScript_Compile__0__, ospaceName));
                HLogger.getLogger().debug("Building OLL: '%s' - compile OLL", new Object[] { ollFileName });
                // compileOLL writes the OLL to the absolute build path using the parsed builder
                // handle. A false result becomes a CoreException, which the catch below turns into
                // a restore of the original ospace.
                boolean compiled = vm.compileOLL(ollPath.toOSString(), builderPtr, listener);
                if(!compiled) {
                    throw new CoreException(new Status(IStatus.ERROR, "com.weldero.cside", MessageFormat.format(Messages.Build_OScript_Compile__0__Failed, ollPath.toOSString())));
                }
                progress.worked(1);

                HLogger.getLogger().debug("Building OLL: '%s' - refresh workspace", new Object[] { ollFileName });
                // The VM wrote the file outside the workspace API, so a refresh is needed before
                // the workspace will see it for setDerived, copy and the later exists check.
                ollFile.refreshLocal(IResource.DEPTH_ZERO, null);
                progress.worked(1);

                HLogger.getLogger().debug("Building OLL: '%s' - set derived flag", new Object[] { ollFileName });
                // Marks the file as build output in the workspace.
                ollFile.setDerived(true, null);
                progress.worked(1);

                progress.subTask(MessageFormat.format(Messages.Build_OScript_Adding_OSpace__0__, ospaceName));
                HLogger.getLogger().debug("Building OLL: '%s' - add ospace from backend", new Object[] { ollFileName });
                // The ospace is re-added from the backend so the copy step has a current model
                // object to ask for its OLL file.
                ospace = module.addOSpaceFromBackEnd(ospaceName);
                HLogger.getLogger().debug("Building OLL: '%s' - copy to content server", new Object[] { ollFileName });
                copyOllToOldContentServer(progress.newChild(1));
            }
            catch(CoreException cx) {
                // Any failure is logged, then the ospace is reopened from its original OLL file
                // before the wrapped exception is rethrown.
                OclipsePlugin.logError(MessageFormat.format(Messages.Build_OScript_Build_OSpace__0__Failed, ospaceName), cx);
                closeBuiltOLLandLoadOriginal();
                throw new OclipseCoreException(MessageFormat.format(Messages.Build_OScript_Build_OSpace__0__Failed, ospaceName), cx);
            }
            catch(RemoteException rx) {
                OclipsePlugin.logError(MessageFormat.format(Messages.Build_OScript_Build_OSpace__0__Failed, ospaceName), rx);
                // A remote failure may mean the VM process is gone, so the registry is asked to
                // check it before the restore is attempted.
                VMRegistry.getInstance().checkVitality(server.getEclipseProject());
                closeBuiltOLLandLoadOriginal();
                throw new OclipseCoreException(MessageFormat.format(Messages.Build_OScript_Build_OSpace__0__Failed, ospaceName), rx);
            }
            finally {
                // Runs on success and failure alike. The build-folder OLL is removed because the
                // ospace now loads from its own OLL location.
                deleteOll();
                // add possibly new files not already in resource map
                addToResourceMap(); 
            }
        }
        finally {
            if(monitor != null) {
                monitor.done();
            }
        }
    }

    private void deleteOll() throws CoreException
    {
        if(ollFile.exists()) {
            ollFile.delete(true, null);
        }
    }

    /**
     * Replaces the ospace's own OLL file with the compiled one and reopens it. Three units: close
     * and refresh, delete, copy.
     */
    private void copyOllToOldContentServer(IProgressMonitor monitor) throws CoreException
    {
        try {
            SubMonitor progress = SubMonitor.convert(monitor, 3);

            HLogger.getLogger().debug("Copy OLL");
            // Taken from the ospace re-added at the end of compilation. This is the file that will
            // be overwritten.
            IFile originalOll = ospace.getOLLFile();

            try {
                // this would still have the "old" ollfile
                HLogger.getLogger().debug("Copy OLL - close ospace");
                // The ospace is closed in the VM before its file is deleted, and refreshed so the
                // workspace state matches the disk before the delete.
                vm.closeOSpace(ospaceName);
                originalOll.refreshLocal(IResource.DEPTH_ZERO, null);
                progress.worked(1);

                HLogger.getLogger().debug("Copy OLL - delete original");
                originalOll.delete(true, null);
                progress.worked(1);

                HLogger.getLogger().debug("Copy OLL - copy new");
                // Copies with force true to the full workspace path of the deleted original, so
                // the new OLL takes its place.
                ollFile.copy(originalOll.getFullPath(), true, null);
                progress.worked(1);

                HLogger.getLogger().debug("Copy OLL - close and load");
                // Closes the ospace again and opens it from the newly copied file at the original
                // location.
                closeBuiltOLLandLoadOriginal();
            }
            catch (RemoteException e)
            {
                VMRegistry.getInstance().checkVitality(server.getEclipseProject());
                throw new OclipseCoreException(MessageFormat.format(Messages.Build_OScript_Build_OSpace__0__Failed, ospaceName), e);
            }
            catch(CoreException e)
            {
                throw new OclipseCoreException(MessageFormat.format(Messages.Build_OScript_Build_OSpace__0__Failed, ospaceName), e);
            }
        }
        finally {
            if(monitor != null) {
                monitor.done();
            }
            HLogger.getLogger().debug("Copy OLL - done");
        }
    }


    /**
     * remove ospace from everywhere.
     * reload it by reopening the original oll
     * @throws OclipseCoreException 
     */
    private void closeBuiltOLLandLoadOriginal() throws OclipseCoreException
    {
        try {
            // Closes the ospace in the VM and drops it from the module even when no model object
            // exists. In that case nothing is reopened and the ospace stays unloaded.
            vm.closeOSpace(ospaceName);
            module.removeOSpace(ospaceName);
            if(ospace == null) {
                return;
            }
            
            // The reopen uses the absolute disk path of the model's OLL file, which after a
            // successful copy holds the new build.
            IFile originalOll = ospace.getOLLFile();
            IPath ollFullPath = originalOll.getRawLocation().makeAbsolute();

            HLogger.getLogger().debug("close and load ospace - close");
            vm.openOSpace(ollFullPath.toOSString(), false);
            HLogger.getLogger().debug("close and load ospace - add from backend");
            // The field is refreshed so getOSpace returns the object created for the reopened
            // ospace.
            ospace = module.addOSpaceFromBackEnd(ospaceName);
        }
        catch (RemoteException e)
        {
            VMRegistry.getInstance().checkVitality(server.getEclipseProject());
            throw new OclipseCoreException(MessageFormat.format(Messages.Build_OScript_Build_OSpace__0__Failed, ospaceName), e);
        }
        catch(CoreException e)
        {
            throw new OclipseCoreException(MessageFormat.format(Messages.Build_OScript_Build_OSpace__0__Failed, ospaceName), e);
        }
        finally {
            HLogger.getLogger().debug("close and load ospace - done");
        }
    }

    /**
     * Runs buildOLL, then tells model listeners the ospace was removed, reloads it on its module
     * and announces the reloaded object as added. close runs in a finally block, so the native
     * builder is freed even when compiling fails.
     */
    public void buildOSpace(IProgressMonitor monitor) throws CoreException
    {
        try {
            try {
                SubMonitor progress = SubMonitor.convert(monitor, 2);

                progress.subTask(MessageFormat.format(Messages.Build_OScript_Compile__0__, ospaceName));
                OclipsePlugin.log(MessageFormat.format(Messages.Build_OScript_Compile__0__, ospaceName));
                HLogger.getLogger().debug("build ospace: start building OLL");
                buildOLL(progress.newChild(1));

                // This local shadows the field and takes the ospace object that buildOLL left
                // behind, which is the one re-added after the build.
                IOSpace ospace = getOSpace();
                HLogger.getLogger().debug("Getting module for ospace.");
                IOScriptModule module = ospace.getModule();

                // After the one-unit child for buildOLL, the single remaining unit covers the
                // reload and notifications.
                progress.setWorkRemaining(1);
                progress.subTask(MessageFormat.format(Messages.Build_OScript_Reload_OSpace__0__, ospaceName));
                HLogger.getLogger().debug("Reload ospace: sent remove notification.");
                OScriptModelManager.getOScriptModel().notifyOScriptElementListeners(
                        new OScriptElementChangeEvent(module, ospace, OScriptElementChangeEvent.CHILD_REMOVED)
                        );

                HLogger.getLogger().debug("Reload ospace: reloading on module.");
                IOSpace newOspace = module.reloadOSpace(ospace);
                HLogger.getLogger().debug("Reload ospace: sent added notification");
                OScriptModelManager.getOScriptModel().notifyOScriptElementListeners(
                        new OScriptElementChangeEvent(module, newOspace, OScriptElementChangeEvent.CHILD_ADDED)
                        );
            }
            finally {
                HLogger.getLogger().debug("build ospace: closing builder.");
                close();
            }
        }
        finally {
            if(monitor != null) {
                monitor.done();
            }
            HLogger.getLogger().debug("build ospace: done");
        }
    }

    public IOSpace getOSpace()
    {
        return ospace;
    }

    /**
     * Frees the native builder only when parseTree stored a handle. A remote failure is wrapped
     * after the VM vitality check.
     */
    public void close() throws CoreException
    {
        try {
            if(builderPtr != -1) {
                vm.freeOLLBuilder(builderPtr);
            }
        }
        catch(RemoteException rx) {
            VMRegistry.getInstance().checkVitality(server.getEclipseProject());
            throw new OclipseCoreException(Messages.Build_OScript_Unable_To_Clean_Up, rx);
        }
    }
}
