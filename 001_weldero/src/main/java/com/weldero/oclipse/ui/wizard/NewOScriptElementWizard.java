package com.weldero.oclipse.ui.wizard;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.OScriptModelManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * Subclasses collect input in getParameters and build the element in doCreateElement, in that
 * order, from performFinish.
 */
public abstract class NewOScriptElementWizard extends BasicNewResourceWizard {
    /*
     * this element should be used for getting default values in dialog
     */
    protected IOScriptElement selectedElement = null;

    @Override
    public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
        super.init(workbench, currentSelection);
        // Runs after super.init so the base wizard has already recorded the selection.
        selectedElement = getSingleElementSelection(currentSelection);
    }

    /**
     * This method returns the selected element if exactly one is selected, else returns null. The element is used to preselect defaults in
     * the wizard dialog.
     *
     * @param currentSelection
     * @return
     */
    private IOScriptElement getSingleElementSelection(IStructuredSelection currentSelection) {
        // An empty or multiple selection gives null, so the pages fall back to generic defaults.
        if (currentSelection.size() != 1) {
            return null;
        }

        Object singleSelection = currentSelection.getFirstElement();
        IOScriptElement selectedElement = null;

        // support for direct element
        if (singleSelection instanceof IOScriptElement) {
            selectedElement = (IOScriptElement) singleSelection;

            // or resource (file, folder)
        } else if (singleSelection instanceof IResource) {
            IOScriptModel model = OScriptModelManager.getOScriptModel();
            selectedElement = model.getRelatedElement((IResource) singleSelection);
        }

        return selectedElement;
    }

    /**
     * This method will be used for every wizard to obtain necessary information by calling methods in controller
     */
    protected abstract void getParameters();

    /**
     * create the entity in workspace
     *
     * @param monitor
     * @throws IOException
     * @throws CoreException
     */
    protected abstract void doCreateElement(IProgressMonitor monitor) throws IOException, CoreException;

    /**
     * called when finish button is clicked
     */
    @Override
    public boolean performFinish() {

        IProgressService progressService = PlatformUI.getWorkbench().getProgressService();

        try {
            // This runs on the UI thread before the operation starts, so subclasses read their
            // widgets here. busyCursorWhile runs doCreateElement on a worker thread, where widgets
            // must not be touched.
            getParameters();
            // WorkspaceModifyOperation groups all resource changes made in doCreateElement into
            // one workspace operation.
            progressService.busyCursorWhile(new WorkspaceModifyOperation() {
                @Override
                public void execute(IProgressMonitor monitor) throws InvocationTargetException {
                    try {
                        doCreateElement(monitor);
                    } catch (CoreException e) {
                        // Core and IO errors are reported here and not rethrown, so performFinish
                        // still returns true and the wizard closes.
                        OclipsePlugin.logAndShowError(e);
                    } catch (IOException e) {
                        OclipsePlugin.logAndShowError(e);
                    }
                }
            });
        } catch (InvocationTargetException ex) {
            Throwable realException = ex.getCause();
            if (realException == null) {
                realException = ex;
            }

            OclipsePlugin.logAndShowError(realException instanceof Exception ? (Exception) realException : ex);
            // Returning false keeps the wizard open after the error dialog.
            return false;
        } catch (InterruptedException e1) {
            // nothing to do
            return false;
        } catch (RuntimeException ex) {
            OclipsePlugin.logAndShowError(ex);
            return false;
        }
        return true;
    }
}
