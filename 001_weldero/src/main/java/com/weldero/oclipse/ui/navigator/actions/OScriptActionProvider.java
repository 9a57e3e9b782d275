/*
 * Supplies the navigator's open handler and a fixed set of context-menu actions. init builds all
 * of them from the viewer's workbench site so that they share one selection provider, and the fill
 * methods later register them, so init must run before either fill method.
 */
package com.weldero.oclipse.ui.navigator.actions;

import com.weldero.oclipse.ui.navigator.AbstractNavigatorAction;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.navigator.CommonActionProvider;
import org.eclipse.ui.navigator.ICommonActionConstants;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;
import org.eclipse.ui.navigator.ICommonViewerSite;
import org.eclipse.ui.navigator.ICommonViewerWorkbenchSite;

/**
 * Oclipse action provider for the O Script Navigator.
 *
 */
public class OScriptActionProvider extends CommonActionProvider {

	private OpenObjectSourceFileAction fOpenObjectSourceAction;
	
	private AbstractNavigatorAction[] fContextMenuActions;
	private ISelectionProvider fSelectionProvider;
	
	public OScriptActionProvider() {
		super();
	}

	public void init( ICommonActionExtensionSite aSite )
	{
		ICommonViewerSite part = aSite.getViewSite();
		// Only a workbench site yields a page and a selection provider; on any other site kind
		// nothing is created.
		if (part instanceof ICommonViewerWorkbenchSite) {
			ICommonViewerWorkbenchSite workbenchSite = (ICommonViewerWorkbenchSite) part;
			IWorkbenchPage page = workbenchSite.getPage();
			fSelectionProvider = workbenchSite.getSelectionProvider();
			fOpenObjectSourceAction = new OpenObjectSourceFileAction(page, fSelectionProvider);
			fContextMenuActions = new AbstractNavigatorAction[] {
				new DeleteAction(page, fSelectionProvider),
				new ExportOsxAction(page, fSelectionProvider),
				new GenerateUnitTestAction(page, fSelectionProvider),
				new RunUnitTests(page, fSelectionProvider),
				new ForceBuildOSpace(page, fSelectionProvider),
				new ForceBuildModule(page, fSelectionProvider)
			};
		}
	}

	@Override
	public void fillActionBars(IActionBars actionBars) {
		// Binding the OPEN handler makes opening an item in the viewer run
		// OpenObjectSourceFileAction.
		actionBars.setGlobalActionHandler(ICommonActionConstants.OPEN, fOpenObjectSourceAction);
	}

	@Override
	public void fillContextMenu(IMenuManager menu)
	{
		for (AbstractNavigatorAction action : fContextMenuActions) {
			if (action.isVisible()) {
				// Enablement is re-evaluated every time the menu is filled, so it reflects the
				// selection at that moment; invisible actions are skipped entirely.
				action.setEnabled(action.isEnabled());
				menu.appendToGroup(action.getActionGroup(), action);
			}
		}
	}
		
	
}
