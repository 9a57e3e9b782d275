/*
 * Creates a new OSpace inside an existing module and writes it to disk. createOSpace finds the
 * module by name on the server for the source folder's project and has the element factory build
 * the OSpace. It adds the OSpace to the module, exports it, refreshes the workspace projects
 * holding the exported file, and finally notifies model listeners. The module name, OSpace name
 * and source folder must all be set first.
 */
package com.weldero.oclipse.ui.wizard.ospace;

import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.impl.OScriptModule;
import com.weldero.oclipse.model.oscript.impl.OSpace;
import com.weldero.oclipse.ui.wizard.NewOScriptElementController;
import com.weldero.oscript.export.ExportUtils;
import com.weldero.oscript.export.OspaceExporter;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class NewOSpaceController extends NewOScriptElementController {

    private String moduleName;
    private String ospaceName;

    /**
     * Accepts exactly the names that ExportUtils.isParseableIdentifier accepts; the source folder
     * plays no part in the result.
     */
    public static boolean validateOSpaceName(final ISourceFolder sourceFolder, final String ospaceName) {
        if (!ExportUtils.isParseableIdentifier(ospaceName)) {
            return false;
        }
        return true;
    }

    /**
     * Creates a new OSpace.
     * 
     * @param monitor
     *            monitor for progress
     * @throws CoreException
     * @throws IOException
     */
    public IOSpace createOSpace(final IProgressMonitor monitor) throws CoreException, IOException {
        // The cast requires the lookup to return the OScriptModule implementation, because
        // addOSpace is called on that type.
        final OScriptModule oscriptModule = (OScriptModule) getModule(this.sourceFolder, this.moduleName);
        final OSpace ospace = this.oscriptElementFactory.createOSpace(oscriptModule, this.ospaceName);
        oscriptModule.addOSpace(ospace);
        // The export comes before the refresh so the OSpace file is on disk when the workspace is
        // rescanned.
        exportOSpace(ospace, monitor);

        monitor.subTask("Refreshing Resources");
        // One location can map to several workspace files, for instance through linked folders;
        // each owning project is refreshed to full depth, and an empty result refreshes nothing.
        final IFile[] iFiles = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(oscriptModule.getModuleFolder().getOSpaceFile(ospace).getRawLocationURI());

        for (final IFile iFile : iFiles) {
            iFile.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
        }

        this.model.notifyOScriptElementListeners(new OScriptElementChangeEvent(oscriptModule, ospace, OScriptElementChangeEvent.CHILD_ADDED));

        return ospace;
    }

    private void exportOSpace(final IOSpace ospace, final IProgressMonitor monitor) throws CoreException, IOException {
        final OspaceExporter exporter = new OspaceExporter(ospace);
        exporter.dumpOspace(monitor);
    }

    public IOScriptModule getModule(final ISourceFolder sourceFolder, final String moduleName) {
        final IOScriptServer server = this.model.getServer(sourceFolder.getEclipseProject());
        return server.getModuleFragment().getModule(moduleName);
    }

    public void setModuleName(final String moduleName) {
        this.moduleName = moduleName;
    }

    public void setOSpaceName(final String ospaceName) {
        this.ospaceName = ospaceName;
    }

}
