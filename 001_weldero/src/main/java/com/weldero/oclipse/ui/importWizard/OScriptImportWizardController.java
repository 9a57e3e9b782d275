/*
 * Finds the default destination source folder and exports checked OSpaces into a chosen source
 * folder. The wizard page asks for the default folder when it fills its combo. The wizard calls
 * importOSpaces with the page's choices, and that method groups the checked items by module
 * through processCheckedOSpaces and runs one ModuleExporter per module. Errors are handled per
 * module, so one failing module does not stop the others.
 */
package com.weldero.oclipse.ui.importWizard;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.HLoggerUtils;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptProject;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oscript.export.ModuleExporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;

public class OScriptImportWizardController {

    /**
     * The workbench selection the wizard was opened with; only its first element guides the choice
     * of default folder.
     */
    private IStructuredSelection selection;

    public OScriptImportWizardController(IStructuredSelection selection) {
        this.selection = selection;
    }
    
    public ISourceFolder findDefaultSourceFolder() throws OclipseCoreException {
        // An empty selection gives a null first element, which matches none of the cases and so
        // yields the model's first source folder.
        return findDefaultSourceFolder(selection.getFirstElement());
    }

    private ISourceFolder findDefaultSourceFolder(Object selection) throws OclipseCoreException {
        HLogger.getLogger().trace("entered");
        ISourceFolder defaultSourceFolder = null; // if we find one
        IOScriptModel model = OScriptModelManager.getOScriptModel();

        // Error out if no source folders
        if (model.getSourceFolders().isEmpty()) {
            // Thrown before any lookup, so the get(0) fallback at the end always has a folder to
            // return.
            throw new OclipseCoreException("No source folders exist. You must create an OScript source project.");
        }

        // if current selection is an OScript Project 
        if (selection instanceof IProject) {
            // check if this project exists in the model and that it's an OScript Project
            IOScriptProject project = model.getProject((IProject)selection);
            if (project!=null) { // It's an OScript Project
                List<ISourceFolder> sourceFolders = project.getSourceFolders();
                if (!sourceFolders.isEmpty()) {
                    // An OScript project with source folders gives its first one; a project
                    // outside the model, or one without folders, falls through to the model's
                    // first folder instead of walking up.
                    return sourceFolders.get(0);
                }
            }
        }
        // If selection is a resource
        else if (selection instanceof IResource) {
            IResource selectedResource = (IResource)selection;
            IOScriptElement element = model.getRelatedElement(selectedResource);
            // if the element is a source folder 
            if (element instanceof ISourceFolder) {
                return (ISourceFolder)element;
            }

            // if not walk up the hierarchy to try an find a source folder
            IResource parent = selectedResource.getParent();
            // Recurses on the parent until a resource maps to a source folder. For example,
            // selecting a file under /proj/src/pkg tries /proj/src/pkg and then /proj/src, which
            // is returned if it is a source folder. At the project level the recursion ends in the
            // IProject branch.
            if (parent != null) {
                return findDefaultSourceFolder(parent);
            }
        }

        // could not find an Oscript Project or source folder, we just pick the first source folder
        defaultSourceFolder = model.getSourceFolders().get(0);
        return defaultSourceFolder;
      }

    public String getSourceFolderString(ISourceFolder sourceFolder) {
        return sourceFolder.getFolder().getFullPath().toString();
    }

    public Map<IOScriptModule, List<IOSpace>> processCheckedOSpaces(Object []checkedItems) {
        HLogger.getLogger().trace("entering processCheckedOSpaces objects %s",
                new Object[] { HLoggerUtils.arrayToString(checkedItems) });

        // Groups checked OSpaces by their module and ignores every other checked item, such as
        // modules or servers. For example, checked [moduleA, os1 in A, os2 in A, os3 in B] gives
        // {A: [os1, os2], B: [os3]}; because this is a HashMap, the module order is not fixed.
        Map<IOScriptModule, List<IOSpace>> result = new HashMap<IOScriptModule, List<IOSpace>>();
        for (Object checked: checkedItems) {
            if (checked instanceof IOSpace) { // Do we have an IO space?
                IOSpace checkedOSpace = (IOSpace)checked;
                IOScriptModule module = checkedOSpace.getModule();
                HLogger.getLogger().trace("Object %s is IOspace @ module %s", checked, module);

                List<IOSpace> moduleOSpaces = result.get(module);
                if (moduleOSpaces==null) { // No entry for this module
                    moduleOSpaces = new ArrayList<IOSpace>();
                    result.put(module, moduleOSpaces);
                }
                moduleOSpaces.add(checkedOSpace);
            }
        }

        return result;
    }

    public void importOSpaces( final ISourceFolder sourceFolder, Object[] checkedItems, boolean copySupplementalFolders, IProgressMonitor monitor) {
        HLogger.getLogger().trace("entered execute importOspaces source %s checked items %s", sourceFolder, HLoggerUtils.arrayToString(checkedItems));
        Map<IOScriptModule, List<IOSpace>> ospaceMap = processCheckedOSpaces(checkedItems);
        boolean errorsOccurred = false;
        // Each module is exported on its own; an IOException or CoreException is logged and noted,
        // and the loop carries on with the next module.
        for (IOScriptModule module: ospaceMap.keySet()) {
            HLogger.getLogger().debug("exporting module %s", module);
            ModuleExporter exporter = new ModuleExporter(module, sourceFolder);
            List<IOSpace> ospaces = ospaceMap.get(module);
            try {
                // dump the module
                exporter.dumpModule(true, ospaces, monitor);
                if (copySupplementalFolders) {
                    HLogger.getLogger().debug("copy supplementalFolders module %s", module);
                    exporter.dumpSupplementalFolders(ospaces, monitor);
                }

            } catch (IOException e) {
                errorsOccurred = true;
                OclipsePlugin.logError("Error exporting module: ", e);
            } catch (CoreException e) {
                errorsOccurred = true;
                OclipsePlugin.logError("Error exporting module: ", e);
            }
        }
        // One generic dialog stands for every failed module; the details are only in the log.
        if (errorsOccurred) {
            reportGenericError();
        }
    }
    
    private void reportGenericError() {
        OclipsePlugin.showErrorDialog("Errors occurred during OScript source generation. See the error log for details.");
      }
}
