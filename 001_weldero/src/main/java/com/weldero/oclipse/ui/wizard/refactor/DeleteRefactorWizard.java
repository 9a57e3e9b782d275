package com.weldero.oclipse.ui.wizard.refactor;

import com.weldero.oclipse.OclipsePlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Deletes the source files of the selected objects and packages, with the objects that inherit
 * from them. The page lists what goes; Finish stays disabled while that includes orphans outside
 * the source tree.
 */
public class DeleteRefactorWizard extends Wizard implements IWorkbenchWizard {

	private DeleteRefactorController controller = new DeleteRefactorController();

	private DeleteRefactorWizardPage page;

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("Delete");
		page = new DeleteRefactorWizardPage(controller, selection);
	}

	@Override
	public void addPages() {
		addPage(page);
	}

	@Override
	public boolean canFinish() {
		// The page fills the controller when its control is created, before the buttons are
		// updated.
		return !controller.includesOrphansWithoutSource() && super.canFinish();
	}

	@Override
	public boolean performFinish() {
		try {
			// One workspace operation, so the model sees the deletions as one change.
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new WorkspaceModifyOperation() {
				@Override
				protected void execute(IProgressMonitor monitor) throws CoreException {
					monitor.beginTask("Deleting objects", controller.getNumberOfObjectsToBeDeleted());
					controller.delete(monitor);
					monitor.done();
				}
			});
		} catch (InvocationTargetException ex) {
			// Keeps the wizard open after the error dialog.
			OclipsePlugin.logAndShowError(ex.getCause());
			return false;
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}
}
