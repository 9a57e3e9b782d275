/*
 * Toggles one of the Variables view's show filters. It flips the command's toggle state, stores
 * the new value in a workspace preference chosen by the command ID, records that the filter
 * settings were changed, and then refreshes the active Variables view so the change shows up.
 */
package com.weldero.oclipse.debug.ui;

import com.weldero.oclipse.OclipsePlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.debug.internal.ui.views.variables.VariablesView;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for when the Debug {@link VariablesView} default actions are selected
 *
 */
public class VariableViewFilterHandler extends AbstractHandler implements IHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        
        Command cmd = event.getCommand();
        // toggleCommandState returns the state from before the toggle, so each preference below is
        // written as its inverse. For example, an old value of true stores "false".
        boolean oldValue = HandlerUtil.toggleCommandState(cmd);        
        
        // This flag is set on every execution, whichever command fired, before any filter-specific
        // preference is written.
        OclipsePlugin.setWorkspacePref("variablesShowFilterChanged", Boolean.TRUE.toString());
        String cmdID = cmd.getId();
        // IDs are compared ignoring case. An unrecognized ID only sets the changed flag and
        // refreshes the view.
        if (cmdID.equalsIgnoreCase("com.weldero.oclipse.variables.showThis")) {
            OclipsePlugin.setWorkspacePref("variablesShowThis", oldValue ? Boolean.FALSE.toString() :
                Boolean.TRUE.toString());
        } else if (cmdID.equalsIgnoreCase("com.weldero.oclipse.variables.showThreadGlobals")) {
            OclipsePlugin.setWorkspacePref("variablesShowThreadGlobals", oldValue ? Boolean.FALSE.toString() :
                Boolean.TRUE.toString());           
        } else if (cmdID.equalsIgnoreCase("com.weldero.oclipse.variables.showArguments")) {
            OclipsePlugin.setWorkspacePref("variablesShowArguments", oldValue ? Boolean.FALSE.toString() :
                Boolean.TRUE.toString());           
        } else if (cmdID.equalsIgnoreCase("com.weldero.oclipse.variables.showLocals")) {
            OclipsePlugin.setWorkspacePref("variablesShowLocals", oldValue ? Boolean.FALSE.toString() :
                Boolean.TRUE.toString());           
        }

        // refresh the view
        VariablesView varView = (VariablesView) HandlerUtil.getActiveWorkbenchWindowChecked(event).getActivePage().getActivePart();
        // The refresh makes the viewer query its content again, so the new preference value takes
        // effect at once.
        varView.getViewer().refresh();

        return null;
    }
}
