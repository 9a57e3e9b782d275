/*
 * Opens an OSpace file into the OScript VM of the selected server and adds it to the model.
 * execute lets the user pick a file, stores the path as a workspace preference, asks whether to
 * open it locked, and calls the project's VM. The description the VM returns decides which module
 * receives the OSpace. Listeners are then told that the module was added under its parent.
 */
package com.weldero.oclipse.ui.handlers.moduleexplorer;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.livelink.ModuleInfo;
import com.weldero.oclipse.livelink.ModuleManager;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.impl.OScriptElementFactory;
import com.weldero.oclipse.model.oscript.impl.OScriptModule;
import com.weldero.oclipse.model.oscript.impl.OScriptServer;
import com.weldero.oclipse.model.oscript.impl.OSpace;
import com.weldero.oclipse.ui.handlers.AbstractOScriptElementHandler;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.OSpaceDTO;

import java.rmi.RemoteException;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.FileDialog;

public class OpenOSpaceHandler extends AbstractOScriptElementHandler {
	@Override
	public boolean isEnabled() {
		if (!(selectedElement instanceof OScriptServer))
			return false;
		if (activeShell == null)
			return false;
		return true;
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		if (selectedElement instanceof OScriptServer) {
			// Open OSpace should be enabled only when the selectedElement is
			// OScriptServer
			final OScriptServer server = (OScriptServer) selectedElement;
			// The stored value is the last chosen file path; when it is null the dialog starts at
			// its default location.
			String lastSelectedLocation = OclipsePlugin.getWorkspacePref(
					"lastOpenOSpaceLocation", null); //$NON-NLS-1$
			FileDialog fileDialog = new FileDialog(activeShell);
			fileDialog.setFilterPath(lastSelectedLocation);
			final String ospacePath = fileDialog.open();
			if (ospacePath != null) {
				OclipsePlugin.setWorkspacePref(
						"lastOpenOSpaceLocation", ospacePath); //$NON-NLS-1$
				MessageDialog lockedDialog = new MessageDialog(
						activeShell,
						Messages.OpenOSpace_lockedDialogTitle,
						null,
						Messages.OpenOSpace_lockedDialogBody,
						MessageDialog.QUESTION,
						new String[] { Messages.OpenOSpace_lockedDialogLocked,
								Messages.OpenOSpace_lockedDialogUnlocked }, 0);

				// Button 0 is the locked choice and Window.OK is 0, so only that button gives
				// locked; the other button or closing the dialog opens the OSpace unlocked.
				final boolean locked = lockedDialog.open() == Window.OK;
				
				IOScriptVM vm = VMRegistry.getInstance().getVM(server.getEclipseProject());
				// When no VM is registered for the project, nothing happens and no message is
				// shown.
				if (vm != null) {
					try {
						OSpaceDTO ospaceDTO = vm.openOSpace(ospacePath,
								locked);

						if (ospaceDTO == null)
							OclipsePlugin.logAndShowError(Messages.OpenOSpace_error);
						else
							addOSpaceToModel(server, ospaceDTO);
					} catch (RemoteException e) {
						// A remote failure triggers a vitality check of the project's VM before
						// the error is shown.
						VMRegistry.getInstance().checkVitality(server.getEclipseProject());
						OclipsePlugin.logAndShowError(Messages.OpenOSpace_error, e);
					}
				}
			}
		}
		return null;
	}

	private void addOSpaceToModel(OScriptServer server, OSpaceDTO ospaceDTO) {
		// An OSpace that ModuleManager cannot map to a module by its DTO name goes to the "core"
		// module.
		String moduleName = "core"; //$NON-NLS-1$
		ModuleInfo moduleInfo = ModuleManager.getInstance(
				server.getEclipseProject()).getModuleForOSpace(ospaceDTO.fName);
		if (moduleInfo != null)
			moduleName = moduleInfo.getName();
		// The cast assumes the fragment returns an OScriptModule for that name.
		OScriptModule module = (OScriptModule) server.getModuleFragment()
				.getModule(moduleName);
		OSpace ospace = OScriptElementFactory.getInstance().getOSpace(module,
				ospaceDTO);
		module.registerOSpace(ospace);

		// The event names the module as the added child of its parent, not the OSpace itself.
		OScriptModelManager.getOScriptModel()
				.notifyOScriptElementListeners(
						new OScriptElementChangeEvent(module.getParent(),
								module, OScriptElementChangeEvent.CHILD_ADDED));
	}
}
