/*
 * Refreshes the first selected element in the Module View's viewer when the command runs in that
 * view.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.ui.view.module.ModuleView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class RefreshHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The Checked variants throw ExecutionException when the event has no current selection or
        // no active part.
        ISelection selection = HandlerUtil.getCurrentSelectionChecked(event);
        IWorkbenchPart part = HandlerUtil.getActivePartChecked(event);
        // Any other part or selection type makes the command do nothing.
        if (part instanceof ModuleView && selection instanceof IStructuredSelection) {
            Object selectedItem = ((IStructuredSelection)selection).getFirstElement();
            ((ModuleView)part).getModuleViewer().refresh(selectedItem, true);
        }
        return null;
    }

}
