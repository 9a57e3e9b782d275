/*
 * Builds the initial layout of the OScript perspective for the Eclipse workbench.
 * createInitialLayout adds action sets, then arranges view folders around the editor area, then
 * registers view, perspective, Show In and new-wizard shortcuts. Each step only adds to the same
 * IPageLayout.
 */
package com.weldero.oclipse.ui.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public final class OScriptPerspective implements IPerspectiveFactory
{
	/**
	 * Resolves to "com.weldero.oclipse.ui.perspective.OScriptPerspective", so renaming the class
	 * changes the id.
	 */
	public static String ID = "com.weldero.oclipse.ui.perspective." + OScriptPerspective.class.getSimpleName();
	
	public void createInitialLayout(IPageLayout layout) {
		defineActions(layout);
		defineLayout(layout);
		defineShortcuts(layout);
	}
	
	private void defineActions(IPageLayout layout) {
		layout.addActionSet("org.eclipse.debug.ui.launchActionSet");
		layout.addActionSet("org.eclipse.debug.ui.breakpointActionSet");
		layout.addActionSet("org.eclipse.ui.edit.text.actionSet.presentation");
		layout.addActionSet("com.weldero.oclipse.ui.OScriptActionSet");
	}

	private void defineLayout(IPageLayout layout) {
		//	Editors are placed for free.
		final String editorArea = layout.getEditorArea();

		// The ratio divides the space of the editor area, so the left folder takes a quarter of
		// the width and the editor keeps the rest.
		IFolderLayout left = layout.createFolder("left", IPageLayout.LEFT, (float) 0.25, editorArea);
        left.addView("com.weldero.oclipse.ui.navigator.OScriptView");
        left.addView("com.weldero.oclipse.ui.view.module.ModuleView");
        // A placeholder reserves a spot so the hierarchy view opens in this folder when it is
        // shown, without opening it at start.
        left.addPlaceholder("com.weldero.oclipse.ui.view.typehierarchy.HierarchyView");

        // With BOTTOM and 0.75 the editor keeps the top three quarters of its height and this
        // folder gets the lowest quarter.
        IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, (float) 0.75, editorArea);
        bottom.addView("org.eclipse.ui.console.ConsoleView");
        bottom.addView(IPageLayout.ID_PROBLEM_VIEW);
        bottom.addView("org.eclipse.pde.runtime.LogView");        
        bottom.addPlaceholder(IPageLayout.ID_PROP_SHEET);
        bottom.addPlaceholder(IPageLayout.ID_PROGRESS_VIEW);

        // Right hand side.
        IFolderLayout right = layout.createFolder("right", IPageLayout.RIGHT, (float) 0.75, editorArea);
        // The right folder is created after the bottom one, so it splits the editor area that
        // remains above the bottom folder, and the editor keeps three quarters of that width.
        right.addView(IPageLayout.ID_OUTLINE);
        right.addView("com.weldero.oclipse.ui.view.inspector.InspectorView");
	}

	private void defineShortcuts(IPageLayout layout) {
		layout.addShowViewShortcut("com.weldero.oclipse.ui.navigator.OScriptView");
		layout.addShowViewShortcut("com.weldero.oclipse.ui.view.module.ModuleView");
		layout.addShowViewShortcut("com.weldero.oclipse.ui.view.typehierarchy.HierarchyView");
		layout.addShowViewShortcut("com.weldero.oclipse.ui.view.inspector.InspectorView");
		layout.addShowViewShortcut("com.weldero.oclipse.ui.view.globals.GlobalsView");
		layout.addShowViewShortcut("org.eclipse.ui.views.ProblemView");
		layout.addShowViewShortcut("org.eclipse.ui.views.PropertySheet");
		layout.addShowViewShortcut("org.eclipse.ui.console.ConsoleView");
		layout.addShowViewShortcut("org.eclipse.pde.runtime.LogView");
		
		// Offers the debug perspective in the perspective switcher.
		layout.addPerspectiveShortcut("org.eclipse.debug.ui.DebugPerspective");
		
		// Show In targets are the parts listed in the Show In menu while this perspective is
		// active.
		layout.addShowInPart("com.weldero.oclipse.ui.navigator.OScriptView");
		layout.addShowInPart("org.eclipse.ui.views.ResourceNavigator");
		
		layout.addNewWizardShortcut("com.weldero.oclipse.ui.wizard.NewWizardProjectCreation");
		layout.addNewWizardShortcut("com.weldero.oclipse.ui.wizard.module.NewModuleWizard");
		layout.addNewWizardShortcut("com.weldero.oclipse.ui.wizard.NewOSpaceWizard");
		layout.addNewWizardShortcut("com.weldero.oclipse.ui.wizard.NewPackageWizard");
		layout.addNewWizardShortcut("com.weldero.oclipse.ui.wizard.NewObjectWizard");
		layout.addNewWizardShortcut("com.weldero.oclipse.ui.wizard.NewScriptFileWizard");
	}
}
