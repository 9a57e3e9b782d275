/*
 * Opens the New Module wizard for the selected OScript server, giving the wizard a selection that
 * contains only that server. The handler is enabled only when such a server is selected.
 */
package com.weldero.oclipse.ui.handlers.moduleexplorer;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.impl.OScriptServer;
import com.weldero.oclipse.ui.handlers.AbstractOScriptElementHandler;
import com.weldero.oclipse.ui.wizard.module.NewModuleWizard;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;

public class NewModuleHandler extends AbstractOScriptElementHandler {

	@Override
	public boolean isEnabled() {
		return selectedElement instanceof OScriptServer;
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		if (selectedElement instanceof OScriptServer) {
			OScriptServer server = (OScriptServer) selectedElement;
			NewModuleWizard wizard = new NewModuleWizard();
			wizard.init(OclipsePlugin.getDefault().getWorkbench(), new StructuredSelection(server));
			WizardDialog dialog = new WizardDialog(activeShell, wizard);
			// create builds the dialog's controls and the wizard's pages before open shows it.
			dialog.create();
			dialog.open();
		}
		return null;
	}
}
