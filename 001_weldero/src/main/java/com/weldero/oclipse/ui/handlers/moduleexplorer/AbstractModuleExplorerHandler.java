/*
 * Base for module explorer commands: setEnabled records from the current tree selection whether
 * exactly one path is selected and the first OSpace on that path, and isEnabled combines both.
 */
package com.weldero.oclipse.ui.handlers.moduleexplorer;

import com.weldero.oclipse.model.oscript.impl.OSpace;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.ISources;
import org.eclipse.ui.handlers.HandlerUtil;

public abstract class AbstractModuleExplorerHandler extends AbstractHandler {

	protected boolean isSingleSelection = true;
	protected OSpace selectedOSpace = null;

	@Override
	public void setEnabled(Object evaluationContext) {
		super.setEnabled(evaluationContext);

		Object vSelection = HandlerUtil.getVariable(evaluationContext, ISources.ACTIVE_CURRENT_SELECTION_NAME);

		// A selection that is not a tree selection leaves both fields as the last tree selection
		// set them.
		if (vSelection instanceof TreeSelection) {
			TreeSelection selection = (TreeSelection) vSelection;

			TreePath[] paths = selection.getPaths();
			isSingleSelection = paths.length == 1;
			selectedOSpace = null;
			// An empty selection counts as not single, so isEnabled returns false.
			if (paths.length == 0) {
				return;
			}
			
			// Only the first path is searched, root downward, so the outermost OSpace ancestor is
			// recorded.
			for (int i = 0; i < paths[0].getSegmentCount(); i++) {
				Object segment = paths[0].getSegment(i);

				if (segment instanceof OSpace) {
					selectedOSpace = (OSpace) segment;
					break;
				}
			}
		}
	}

	/**
	 * Enabled only when exactly one element is selected and its ospace, if
	 * any, is editable
	 */
	@Override
	public boolean isEnabled() {
		if(!isSingleSelection)return false;

		if(selectedOSpace != null && selectedOSpace.isReadOnly())return false;

		return true;
	}

}
