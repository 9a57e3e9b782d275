/*
 * Adds Show entries to the navigator context menu: a show-in-hierarchy command item, kept only
 * while its command is enabled, and a Show In submenu of workbench targets. setContext also passes
 * a single selected resource to the action context as its input. init must first run with a
 * workbench site, because the other methods read the window and selection provider it stores.
 */
package com.weldero.oclipse.ui.navigator.actions;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.navigator.CommonActionProvider;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;
import org.eclipse.ui.navigator.ICommonViewerWorkbenchSite;

public class OScriptShowInActionProvider extends CommonActionProvider
{

	private ISelectionProvider fSelectionProvider;
	private IWorkbenchWindow fWindow;

	public void init(ICommonActionExtensionSite aSite) {
		if (aSite.getViewSite() instanceof ICommonViewerWorkbenchSite) {
			fWindow = ((ICommonViewerWorkbenchSite) aSite.getViewSite()).getWorkbenchWindow();
			ICommonViewerWorkbenchSite viewSite = (ICommonViewerWorkbenchSite) aSite.getViewSite();
			fSelectionProvider = viewSite.getSelectionProvider();
		}
	}

	 public void setContext(ActionContext context)
	{
		super.setContext(context);
		// Only a one-element selection holding a workspace resource sets the context input; other
		// selections leave the context as given.
		if( fSelectionProvider.getSelection() instanceof StructuredSelection )
		{
			StructuredSelection sel = (StructuredSelection) fSelectionProvider.getSelection();
			if( sel.size() == 1 && sel.getFirstElement() instanceof IResource )
			{
				IResource res = (IResource)sel.getFirstElement();
				context.setInput(res);
			}
		}
	}


	@Override
	public void fillContextMenu(IMenuManager menu)
	{
		// The item is bound to this window and runs the plug-in's show-in-hierarchy command; the
		// last argument is the item style.
		@SuppressWarnings("restriction")
		CommandContributionItemParameter contributionParameter = new CommandContributionItemParameter(fWindow, "showInHierarchy",
				"com.weldero.oclipse.showInHierarchyCommand", 0); 
		contributionParameter.mnemonic = "H";
		
		@SuppressWarnings("restriction")
		CommandContributionItem showInHierarchyItem = new CommandContributionItem(contributionParameter);
		
		// A disabled item is not shown at all, and it is disposed here because no menu takes
		// ownership of it.
		if( showInHierarchyItem.isEnabled() ) 
		{
			menu.appendToGroup("group.show", showInHierarchyItem);
		}
		else
		{
			showInHierarchyItem.dispose();
		}

		IMenuManager submenu = new MenuManager(Messages.ShowIn, "common.show.menu"); 
		
		// VIEWS_SHOW_IN supplies the dynamic list of views that can show the current selection.
		IContributionItem showInMenu = ContributionItemFactory.VIEWS_SHOW_IN.create(fWindow);
		submenu.add(showInMenu);
		
		menu.appendToGroup("group.show", submenu);
		
	}


}
