/*
 * Exports one module into a module root folder created under a source folder, then rescans the
 * module. dumpModule refreshes the OTHOME module folder, creates the module root folder, and
 * exports the ospaces in dependency order through OspaceExporter, optionally with alias files. It
 * then runs a SourceFolderScanner over the module. dumpSupplementalFolders copies the remaining
 * module content and the ospace properties files. It relies on moduleRootFolder, which only
 * dumpModule sets, so dumpModule must run first on the same instance.
 */
package com.weldero.oscript.export;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.HLoggerUtils;
import com.weldero.oclipse.builder.oscript.BuildUtils;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.startup.SourceFolderScanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ModuleExporter {
    private IOScriptModule module;
    /**
     * Target root for every exported file; null until dumpModule assigns it.
     */
    private IFolder moduleRootFolder;
    private IFolder otHomeModuleFolder;
    private ISourceFolder sourceFolder;

    public ModuleExporter(IOScriptModule module, ISourceFolder sourceFolder) {
        this.module = module;
        this.otHomeModuleFolder = module.getModuleFolder().getFolder();
        this.sourceFolder = sourceFolder;

        HLogger.getLogger().trace("Module exporter created module-> %s sourcefolder->%s and OTHOME->%s", module, sourceFolder, otHomeModuleFolder);

    }

    public void dumpModule(IProgressMonitor monitor) throws CoreException, IOException {
        HLogger.getLogger().trace("entered");
        // Passing null ospaces makes dumpOspaces export every ospace of the module, and false
        // means no alias files are written.
        dumpModule(false, null, monitor);
    }

    public void dumpModule(boolean exportLegacy, List<IOSpace> ospaces, IProgressMonitor monitor) throws CoreException, IOException {

        try {
            // The ten ticks split as one for the refresh, one for the ospace export and eight for
            // the rescan.
            SubMonitor progress = SubMonitor.convert(monitor, 10);
            HLogger.getLogger().trace("dumpModule exportLegacy:%s ospaces:%s ", Boolean.toString(exportLegacy), HLoggerUtils.ListToString(ospaces));
            // The refresh brings the workspace view of the OTHOME folder in line with the disk
            // before its members are used.
            otHomeModuleFolder.refreshLocal(IResource.DEPTH_INFINITE, progress.newChild(1));
            moduleRootFolder = ExportUtils.createModuleRootFolder(sourceFolder, module);
            dumpOspaces(exportLegacy, ospaces, progress.newChild(1));
            SourceFolderScanner scanner = new SourceFolderScanner(module.getOScriptServer());
            scanner.scanModule(module, progress.newChild(8));
        } finally {
            // done() runs even when a step throws, but only for a monitor the caller supplied.
            if (monitor != null) {
                monitor.done();
            }
        }
    }

    public void dumpSupplementalFolders(List<IOSpace> ospaces, IProgressMonitor monitor) throws CoreException{
        HLogger.getLogger().trace("entered");
        // Core modules take a separate path that copies just the html folder. The member copy and
        // properties export below are skipped for them.
        if (module.isCoreModule()) {
            HLogger.getLogger().trace("is core module");
            dumpCoreFolders(monitor);
            return;
        }

        //Copy all resources in the module folder, except for the ospace folder
       for (IResource resource : otHomeModuleFolder.members()) {
            // Every other member is copied with force under the module root, keeping its own name.
            // Members named ospace, in any letter case, are left out.
            if ( ! resource.getName().equalsIgnoreCase("ospace")) {
                IPath moduleRootPath = moduleRootFolder.getFullPath();
                IPath resourcePath = moduleRootPath.append(resource.getName());
                resource.copy(resourcePath, true /*force*/, monitor);
            }
        }

        for (IOSpace ospace : ospaces) {
            OspaceExporter exporter = new OspaceExporter(moduleRootFolder,ospace);
            exporter.dumpProperties(monitor);
        }
    }

    private void dumpCoreFolders(IProgressMonitor monitor) throws CoreException {
        HLogger.getLogger().trace("entered");
        IFolder othomeModuleFolder = module.getModuleFolder().getFolder();
        IFolder htmlFolder = othomeModuleFolder.getFolder("html");
        htmlFolder.copy(moduleRootFolder.getFullPath().append("html"), true /*force*/, monitor);
    }

    private void dumpOspaces(boolean exportLegacy, List<IOSpace> ospaces, IProgressMonitor monitor) throws CoreException, IOException {

        HLogger.getLogger().trace("entered dumpospace exportlegacy:%s ospaces: %s", Boolean.toString(exportLegacy), HLoggerUtils.ListToString(ospaces));

        if (ospaces == null) {
            ospaces = module.getOSpaces();
            HLogger.getLogger().trace("get module %s ospaces:%s", module, HLoggerUtils.ListToString(ospaces));
        }

        // Store list of dependencies of ospaces
        Map<IOSpace, List<IOSpace>> mappedDependencies = BuildUtils.mapDependencies(ospaces);

        // Each pass exports the ospaces whose dependency list is empty, then strikes them from
        // every remaining list. For example, if A depends on B and B depends on nothing, pass one
        // exports B and empties A's list, and pass two exports A.
        while (! mappedDependencies.isEmpty()) {
            // Dump the ospaces which are currently dependent on nothing
            List<IOSpace> dumpedOspaces = new ArrayList<IOSpace>();
            // Exported ospaces are gathered in a separate list rather than removed here. Removing
            // keys from the map during this key-set loop would throw
            // ConcurrentModificationException.
            for (IOSpace ospace : mappedDependencies.keySet()) {
                if (mappedDependencies.get(ospace).isEmpty()) {
                    dumpOspace(ospace, exportLegacy, monitor);
                    dumpedOspaces.add(ospace);
                }
            }

            // Remove the dumped ospaces from those future ospaces are dependent on
            for (IOSpace dumpedOspace : dumpedOspaces) {
                for (IOSpace ospace : mappedDependencies.keySet()) {                    
                    List<IOSpace> dependencies = mappedDependencies.get(ospace);
                    dependencies.remove(dumpedOspace);
                }                
                // The key is removed only after the inner walk over the key set has finished.
                mappedDependencies.remove(dumpedOspace);                
            }
            
            HLogger.getLogger().trace("Dumped ospaces %s", dumpedOspaces);           
        }               
    }

    private void dumpOspace(IOSpace ospace, boolean exportLegacy, IProgressMonitor monitor) throws CoreException, IOException {
        HLogger.getLogger().trace("entered dumpospace ospace: %s exportLegacy: %s ", ospace, Boolean.toString(exportLegacy));

        // Each ospace restarts the given monitor with an unknown amount of work; the done() call
        // below closes it.
        monitor.beginTask(String.format("Exporting %s: ", ospace.getName()), IProgressMonitor.UNKNOWN);
        HLogger.getLogger().trace(" dumpospace exporting %s", ospace.getName());
        OspaceExporter exporter = new OspaceExporter(moduleRootFolder, ospace);
        exporter.dumpOspace(monitor);

        // The alias file can only be written after dumpOspace, which creates the alias collector
        // that the object writers fill.
        if (exportLegacy)
            exporter.writeAliasesFile(monitor);

        monitor.done();
    }

}
