/*
 * Runs unit tests for a single selected resource from the navigator. isEnabled checks the
 * selection and maps the resource to its OScript model element. If the element has a server, it
 * also requires a registered VM. It then builds the UnitTestRunner that run() later uses, so run()
 * depends on an earlier isEnabled call having reached that step.
 */
package com.weldero.oclipse.ui.navigator.actions;

import com.weldero.cside.util.unittest.UnitTestRunner;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.navigator.AbstractNavigatorAction;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;

public class RunUnitTests extends AbstractNavigatorAction {

	private String actionGroup = "additions";
	private ISelectionProvider selectionProvider;
	/**
	 * Created fresh on each isEnabled call that gets past the selection and VM checks; run() uses
	 * whichever runner was built last.
	 */
	private UnitTestRunner runner;
	
	public RunUnitTests(IWorkbenchPage page, ISelectionProvider selectionProvider) {
		setText("Run Tests");
		this.selectionProvider = selectionProvider;
	}

	@Override
	public boolean isEnabled() {
		ISelection selection = selectionProvider.getSelection();
		if (selection.isEmpty()) {
			// no selection
			return false;
		}
		
		IStructuredSelection structuredSelection = (IStructuredSelection)selection;
		if (structuredSelection.size() != 1) {
			// just run on one element
			return false;
		}
		
		Object item = structuredSelection.getFirstElement();
		IOScriptElement element = null;
		if (item instanceof IResource) {
			IOScriptModel model = OScriptModelManager.getOScriptModel();
			element = model.getRelatedElement((IResource)item);
		}

		if (element == null) {
			return false;
		}
		
		IOScriptServer server = element.getOScriptServer();
		// An element without a server skips the VM check and goes straight to building the runner.
		if (server != null) {
			IOScriptVM vm = VMRegistry.getInstance().getVM(server.getEclipseProject());
			if (vm == null)
				return false;
		}

		runner = new UnitTestRunner(element);
		return runner.isValidSelection();
	}

	public void run() {
		runner.run();
	}

	public String getActionGroup() {
		return actionGroup;
	}

}
