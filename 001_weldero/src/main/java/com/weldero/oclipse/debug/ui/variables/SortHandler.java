/*
 * Toggles the Variables view between alphabetical order and stack order. It flips the command
 * state, stores the new state in the debugSortVariables workspace preference, and refreshes the
 * viewer so the stack frame content provider reads the preference again.
 */
package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.OclipsePlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.debug.internal.ui.views.variables.VariablesView;
import org.eclipse.ui.handlers.HandlerUtil;

public class SortHandler extends AbstractHandler {

	public SortHandler() {
		//Nothing to do
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		Command cmd = event.getCommand();
		
		// Returns the state before the toggle, so true means sorting was on and is now off.
		boolean oldValue = HandlerUtil.toggleCommandState(cmd);
		
		if (oldValue) {
			OclipsePlugin.log("Variables Viewer Sorting was alphabetically, now switching to stack order.");
		} else {
			OclipsePlugin.log("Variables Viewer Sorting was stack order, now switching to alphabetical order.");
		}
		
		OclipsePlugin.setWorkspacePref("debugSortVariables", oldValue ? "false" : "true"); //If was true, now is false; if was false, now is true
		VariablesView view = (VariablesView) HandlerUtil.getActiveWorkbenchWindowChecked(event).getActivePage().getActivePart();
		
		view.getViewer().refresh();
		
		return null;
	}

	

}
