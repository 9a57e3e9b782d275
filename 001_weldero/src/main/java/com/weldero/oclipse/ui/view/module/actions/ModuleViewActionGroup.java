package com.weldero.oclipse.ui.view.module.actions;

import com.weldero.oclipse.ui.view.module.ModuleView;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.navigator.ICommonMenuConstants;

/**
 * Actions of the Module Explorer. Its commands are contributed to the view's popup menu
 * (popup:com.weldero.oclipse.ui.view.module.ModuleView) into the groups laid out here.
 */
public class ModuleViewActionGroup extends ActionGroup {

	private ModuleView fView;

	public ModuleViewActionGroup(ModuleView view) {
		fView = view;
	}

	/**
	 * Adds the group markers the menu contributions refer to, in menu order.
	 */
	@Override
	public void fillContextMenu(IMenuManager menu) {
		menu.add(new Separator(ICommonMenuConstants.GROUP_NEW));
		menu.add(new Separator(ICommonMenuConstants.GROUP_OPEN));
		menu.add(new Separator(ICommonMenuConstants.GROUP_EDIT));
		menu.add(new Separator(ICommonMenuConstants.GROUP_SHOW));
		menu.add(new Separator(ICommonMenuConstants.GROUP_SEARCH));
		menu.add(new Separator(ICommonMenuConstants.GROUP_BUILD));
		menu.add(new Separator(ICommonMenuConstants.GROUP_ADDITIONS));
	}

	/**
	 * F5 refreshes the selected element, or the whole tree when nothing is selected.
	 */
	public void handleKeyPressed(KeyEvent event) {
		if (event.keyCode == SWT.F5 && event.stateMask == 0) {
			fView.refresh(fView.getSelectedElement());
		}
	}
}
