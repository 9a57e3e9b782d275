/*
 * Builds the navigator's New submenu. init creates, once per viewer site, the project actions, the
 * O Script element actions with their icons, WizardAction wrappers for the workbench new-file and
 * new-folder wizards, and the generic New wizard action. fillContextMenu then assembles them into
 * a fresh submenu each time the menu is shown, in fixed separated groups, and adds the examples
 * entry only when that wizard category is registered.
 */
package com.weldero.oclipse.ui.navigator.actions;

import com.weldero.oclipse.OclipsePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.NewExampleAction;
import org.eclipse.ui.actions.NewProjectAction;
import org.eclipse.ui.navigator.CommonActionProvider;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;
import org.eclipse.ui.navigator.ICommonMenuConstants;
import org.eclipse.ui.navigator.ICommonViewerWorkbenchSite;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.wizards.IWizardCategory;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.eclipse.ui.wizards.IWizardRegistry;

@SuppressWarnings("restriction")
public class OScriptNewActionProvider extends CommonActionProvider {

	private NewProjectAction fNewProjectAction;
	private NewExampleAction fNewExampleAction;
	private NewOScriptProjectAction fNewOScriptProjectAction;
	private NewModuleAction fNewModuleAction;
	private NewOSpaceAction fNewOSpaceAction;
	private NewPackageAction fNewPackageAction;
	private NewObjectAction fNewObjectAction;
	private NewScriptFileAction fNewScriptFileAction;
	
	private WizardAction fNewFileAction;
	private WizardAction fNewFolderAction;
	private ActionFactory.IWorkbenchAction fWorkbenchNewAction;
	private ISelectionProvider fSelectionProvider;

	/**
	 * Action that opens the wizard of a workbench wizard descriptor.
	 */
	private class WizardAction extends Action {

		/**
		 * Descriptor and window are fixed at construction; the wizard itself is created anew on
		 * every run.
		 */
		private IWizardDescriptor descriptor;
		private IWorkbenchWindow window;

		/**
		 * Creates a new <code>WizardAction</code>.
		 * 
		 * @param aWindow
		 *            the workbench window
		 * @param aDescriptor
		 *            the wizard descriptor
		 */
		public WizardAction(IWorkbenchWindow aWindow, IWizardDescriptor aDescriptor) {
			super(aDescriptor.getLabel());
			this.descriptor = aDescriptor;
			setToolTipText(descriptor.getDescription());
			setImageDescriptor(descriptor.getImageDescriptor());
			setId(ActionFactory.NEW.getId());
			window = aWindow;
		}

		public void run() {
			IWorkbenchWizard wizard;
			try {
				// Creating a fresh wizard per run means no page state carries over from an earlier
				// invocation.
				wizard = descriptor.createWizard();

			} catch (CoreException e) {
				// The wizard could not be created; the error is logged and shown
				StatusManager.getManager().handle(e.getStatus(), StatusManager.LOG | StatusManager.SHOW);
				return;
			}
			// The selection comes from the window's selection service rather than the navigator,
			// and a non-structured selection falls back to an empty one, so init always receives a
			// non-null argument.
			ISelection selection = window.getSelectionService().getSelection();
			if (selection instanceof IStructuredSelection) {
				wizard.init(window.getWorkbench(), (IStructuredSelection) selection);
			} else {
				wizard.init(window.getWorkbench(), StructuredSelection.EMPTY);
			}
			// When the descriptor allows an early finish and the wizard has no pages, the wizard
			// is finished directly and no dialog is shown.
			if (descriptor.canFinishEarly() && !descriptor.hasPages()) {
				wizard.performFinish();
			}
			else {
				Shell parent = window.getShell();
				WizardDialog dialog = new WizardDialog(parent, wizard);
				// create builds the dialog's controls before open displays it.
				dialog.create();
				dialog.open();
			}
		}
	}

	public void init(ICommonActionExtensionSite aSite) {
		// On other site kinds no action is created.
		if (aSite.getViewSite() instanceof ICommonViewerWorkbenchSite) {
			IWorkbenchWindow window = ((ICommonViewerWorkbenchSite) aSite
					.getViewSite()).getWorkbenchWindow();
			ICommonViewerWorkbenchSite viewSite = (ICommonViewerWorkbenchSite) aSite
					.getViewSite();
			IWorkbenchPage page = viewSite.getPage();
			fSelectionProvider = viewSite.getSelectionProvider();
			
			fNewProjectAction = new NewProjectAction();
			fNewExampleAction = new NewExampleAction(window);
			// This action receives its label explicitly, unlike the package and object actions,
			// whose constructors supply their own labels.
			fNewOScriptProjectAction = new NewOScriptProjectAction(Messages.New_OScriptProject, page, fSelectionProvider);
			fNewOScriptProjectAction.setImageDescriptor(OclipsePlugin.getImageDescriptor("icons/app11_content_server_16_b24.png"));
			fNewModuleAction = new NewModuleAction(page, fSelectionProvider);
			fNewModuleAction.setImageDescriptor(OclipsePlugin.getImageDescriptor("icons/module_4.png"));
			fNewOSpaceAction = new NewOSpaceAction(page, fSelectionProvider);
			fNewOSpaceAction.setImageDescriptor(OclipsePlugin.getImageDescriptor("icons/tree16_b24.png"));
			fNewPackageAction = new NewPackageAction(page, fSelectionProvider);
			fNewPackageAction.setImageDescriptor(OclipsePlugin.getImageDescriptor("icons/package_object16_b24.png"));
			fNewObjectAction = new NewObjectAction(page, fSelectionProvider);
			fNewObjectAction.setImageDescriptor(OclipsePlugin.getImageDescriptor("icons/leaf_green16_b24.png"));
			fNewScriptFileAction = new NewScriptFileAction(page, fSelectionProvider);
			fNewScriptFileAction.setImageDescriptor(OclipsePlugin.getImageDescriptor("icons/file_object16_b24.png"));
			
			// Both descriptors are looked up by the standard workbench wizard ids, and the
			// WizardAction constructor reads the label straight from the descriptor, so each
			// lookup must find a registered wizard.
			IWizardDescriptor newFileWizardDesc = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard("org.eclipse.ui.wizards.new.file");
			fNewFileAction = new WizardAction(window, newFileWizardDesc);
			IWizardDescriptor newFolderWizardDesc = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard("org.eclipse.ui.wizards.new.folder");
			fNewFolderAction = new WizardAction(window, newFolderWizardDesc);
			// ActionFactory.NEW creates the workbench's generic New wizard action bound to this
			// window.
			fWorkbenchNewAction = ActionFactory.NEW.create(window);
		}
	}

	public void fillContextMenu(IMenuManager menu) {

		// A new MenuManager is created on each call, so the submenu never accumulates entries from
		// earlier menus.
		IMenuManager submenu = new MenuManager(
				"&New", "common.new.menu"); //$NON-NLS-2$ //$NON-NLS-1$

		submenu.add(fNewOScriptProjectAction);
		submenu.add(fNewProjectAction);
		submenu.add(new Separator());

		submenu.add(fNewModuleAction);
		submenu.add(fNewOSpaceAction);
		submenu.add(fNewPackageAction);
		submenu.add(fNewObjectAction);
		submenu.add(fNewScriptFileAction);
		submenu.add(new Separator());
		
		submenu.add(fNewFileAction);
		submenu.add(fNewFolderAction);
		submenu.add(new Separator());
		
		// The examples entry, with its own trailing separator, appears only when the examples
		// category exists.
		if (hasExamples()) {
			submenu.add(fNewExampleAction);
			submenu.add(new Separator());
		}
		submenu.add(new Separator());
		submenu.add(fWorkbenchNewAction);
		// The submenu goes right after the standard New group marker, and a separator is placed
		// before the Open group.
		menu.insertAfter(ICommonMenuConstants.GROUP_NEW, submenu);
		menu.insertBefore(ICommonMenuConstants.GROUP_OPEN, new Separator());
	}
	
	/*
	 * Whether the examples wizard category is registered.
	 */
	private boolean hasExamples() {

		// Only the presence of the category is checked; whether it holds any wizards is not.
		IWizardRegistry newRegistry= PlatformUI.getWorkbench().getNewWizardRegistry();
		IWizardCategory category= newRegistry.findCategory("org.eclipse.ui.Examples"); //$NON-NLS-1$
		if (category != null) {
			return true;
		}

		return false;
	}
}
