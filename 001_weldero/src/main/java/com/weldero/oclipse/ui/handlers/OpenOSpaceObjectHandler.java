/*
 * Lets the user pick an OSpace object from a dialog and shows it, preferring its source file in an
 * editor and falling back to the Module View. setEnabled caches the active workbench page from the
 * evaluation context. The dialog's parent shell and both helpers use that cached page, so execute
 * asserts it is set before doing anything else.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.dialogs.OpenOSpaceObjectDialog;
import com.weldero.oclipse.ui.view.module.ModuleView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.IDE;

/**
 * Handles the retrieval of objects via object name.
 */
public class OpenOSpaceObjectHandler extends AbstractHandler {
    /**
     * Page captured in setEnabled; null when the context has no workbench window.
     */
    IWorkbenchPage activePage;

    @Override
    public void setEnabled(Object evaluationContext) {
        super.setEnabled(evaluationContext);

        Object window = HandlerUtil.getVariable(evaluationContext,
                ISources.ACTIVE_WORKBENCH_WINDOW_NAME);
        if (window instanceof IWorkbenchWindow)
            this.activePage = ((IWorkbenchWindow) window).getActivePage();
        else
            this.activePage = null;
    }
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Fails with an assertion error when setEnabled found no window.
        Assert.isNotNull(this.activePage);
        OpenOSpaceObjectDialog dialog = new OpenOSpaceObjectDialog(this.activePage.getWorkbenchWindow().getShell());
        if (dialog.open() == IDialogConstants.OK_ID) {
            Object[] results = dialog.getResult();
            // Only the first chosen object is used; an empty result or a cancelled dialog does
            // nothing.
            if (results.length > 0) {
                IOSpaceObject obj = (IOSpaceObject) results[0];
                // The Module View is tried only when the object has no file resource.
                if (!this.openInOScriptExplorer(obj)) {
                    this.openInModuleExplorer(obj);
                }
            }
        }
        return null;
    }

    /**
     * Attempts to open the source file of the Object in an editor.
     * @param object the IOSpaceObject to view
     * @return true if the object has a source file, false otherwise
     */
    private boolean openInOScriptExplorer(IOSpaceObject object) {
        IOScriptModel model = OScriptModelManager.getOScriptModel();
        IResource resource = model.getRelatedResource(object);
        // Returns true whenever a file resource exists, even if opening the editor throws, so a
        // failed open is logged and the Module View fallback is not tried.
        if (resource instanceof IFile) {
            try {
                IDE.openEditor(this.activePage, (IFile)resource);
            } catch (PartInitException e) {
                OclipsePlugin.logError("Unable to show source file " + resource.getFullPath(), e); //$NON-NLS-1$
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the requested object in the Module View.
     * @param object The object to display in the module view.
     */
    private void openInModuleExplorer(IOSpaceObject object) {
        // findView only finds a view already present on the page, so the view is never created
        // here; when it is absent the user gets an error dialog instead.
        ModuleView moduleView = (ModuleView)this.activePage.findView("com.weldero.oclipse.ui.view.module.ModuleView"); //$NON-NLS-1$
        if (moduleView != null) {
            // The selection is set before showView, so the view comes forward with the object
            // already selected.
            moduleView.setSelectedElement(object);
            try {
                this.activePage.showView("com.weldero.oclipse.ui.view.module.ModuleView"); //$NON-NLS-1$
            } catch (PartInitException e) {
                OclipsePlugin.logError("Unable to show Module Explorer", e); //$NON-NLS-1$
            }
        } else {
            OclipsePlugin.showErrorDialog("The Module View must be opened to use this dialog box."); //$NON-NLS-1$
        }
    }
}
