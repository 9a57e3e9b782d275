/*
 * Opens the Inspector view on the selected OScript element and links it to the viewer of the part
 * the command came from. The handler is enabled only when both a selected element and an active
 * part are known; the base handler supplies both values.
 */
package com.weldero.oclipse.ui.handlers.moduleexplorer;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.ui.handlers.AbstractOScriptElementHandler;
import com.weldero.oclipse.ui.view.OScriptElementViewPartUtils;
import com.weldero.oclipse.ui.view.inspector.InspectorView;
import com.weldero.oclipse.ui.view.module.ModuleView;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.navigator.CommonNavigator;

public class InspectHandler extends AbstractOScriptElementHandler {

	@Override
	public boolean isEnabled() {

		// Able to inspect for ModuleExplorer or ModuleView
		if (selectedElement == null) {
			return false;
		}

		// XXX - Need to debug to get this event in the command...
		if (activePart == null) {
			return false;
		}

		return true;
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		OScriptElementViewPartUtils.openInView("com.weldero.oclipse.ui.view.inspector.InspectorView", selectedElement);

		Object o = null;
		// Only a ModuleView or a CommonNavigator supplies a viewer; from any other part the
		// Inspector opens with no viewer interest set.
		if (activePart instanceof ModuleView) {
			o = ((ModuleView) activePart).getModuleViewer();
		} else if (activePart instanceof CommonNavigator) {
			o = ((CommonNavigator) activePart).getCommonViewer();
		}

		// The view is looked up by the same ID that was just opened, so findView is expected to
		// return the Inspector.
		if (o != null) {
			((InspectorView) OclipsePlugin.getActivePage().findView("com.weldero.oclipse.ui.view.inspector.InspectorView"))
					.setInterest((Viewer) o);
		}

		return null;
	}
}
