/*
 * Turns a double-click in the module tree into expanding or collapsing the clicked node by one
 * level, for both script elements and space objects. It also supplies the base action with the
 * view's single selected element, logging that element's class and paths at debug level.
 */
package com.weldero.oclipse.ui.view.module;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.IHLogger;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.ui.actions.OScriptElementDoubleClickAction;

/**
 * Define what happens when an item is double-clicked in the module view.
 * 
 */
final class DoubleClickAction extends OScriptElementDoubleClickAction {

	static final IHLogger log = HLogger.getLogger();
	private final ModuleView fView;

	DoubleClickAction(ModuleView view) {
		// The base action receives the view's shell; the view is kept so its tree can be read and
		// changed.
		super(view.getSite().getShell());
		this.fView = view;
	}

	protected void handleElement(IOScriptElement element) {
		toggleSelection(element);
	}

	protected void handleOSpaceObject(IOSpaceObject obj) {
		toggleSelection(obj);
	}

	/**
	 * A null node is ignored; an expanded node collapses one level and any other node expands one
	 * level.
	 */
	private void toggleSelection(Object node) {
		if (node != null) {
			if (fView.getModuleViewer().getExpandedState(node)) {
				fView.getModuleViewer().collapseToLevel(node, 1);
			} else {
				fView.getModuleViewer().expandToLevel(node, 1);
			}
		}
	}

	/**
	 * Find the selected model element in the view.
	 */
	protected IOScriptElement getSelectedElement() {		
		IOScriptElement element = this.fView.getSelectedElement();
		if (element != null) {
			log.debug("ModuleView selected element is a '%s' at '%s' with display name '%s'", element.getClass().getCanonicalName(), element.getPath(), element.getDisplayPath(false));
		}
		return element;
	}

}
