/*
 * Adds a new OSpace to the selected OScript module. execute asks for a name, lowercases it, and
 * rejects it when the module's server already knows an OSpace of that name, naming the module that
 * holds it. Otherwise addOSpace runs inside a workspace operation under a busy cursor. It creates
 * and attaches the OSpace, starts a background thread that refreshes the Eclipse projects
 * containing the new OSpace file, and notifies model listeners without waiting for that refresh.
 */
package com.weldero.oclipse.ui.handlers.moduleexplorer;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.impl.OScriptElementFactory;
import com.weldero.oclipse.model.oscript.impl.OScriptModule;
import com.weldero.oclipse.model.oscript.impl.OSpace;
import com.weldero.oclipse.ui.handlers.AbstractOScriptElementHandler;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.progress.IProgressService;

public class NewOSpaceHandler extends AbstractOScriptElementHandler {
	@Override
	public boolean isEnabled() {
		// Enabled only while an OScript module is selected; selectedElement and activeShell come
		// from the base handler.
		return selectedElement instanceof OScriptModule;
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// New OSpace should be enabled only when the selectedElement is OScriptModule
		if (selectedElement instanceof OScriptModule) {
			final OScriptModule module = (OScriptModule) selectedElement;
			InputDialog dialog = new InputDialog(activeShell, Messages.NewOSpace_dialogTitle, MessageFormat.format(
					Messages.NewOSpace_chooseName__0__, module.getName()), "", null); //$NON-NLS-1$
			int dialogResult = dialog.open();
			if (dialogResult == Window.OK) {
				// The name is lowercased before the lookup, so "MyTools" and "mytools" count as
				// the same name, and the duplicate check covers the whole server, not just this
				// module.
				final String ospaceName = dialog.getValue().toLowerCase();
				// Check if a OSpace with same name exists

				IOSpace ospace = module.getOScriptServer().getOSpace(ospaceName);
				if (ospace == null) {
					IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
					try {
						// A CoreException from addOSpace is reported inside the operation itself,
						// so only other failures reach the InvocationTargetException handler
						// below.
						progressService.busyCursorWhile(new WorkspaceModifyOperation() {
							public void execute(IProgressMonitor monitor) throws InvocationTargetException {
								try {
									addOSpace(module, ospaceName, monitor);
								} catch (CoreException e) {
									OclipsePlugin.logAndShowError(e);
								}
							}
						});
					} catch (InvocationTargetException ex) {
						// Shows the wrapped cause when there is one and falls back to the wrapper
						// itself.
						Throwable realException = ex.getCause();
						if (realException == null)
							realException = ex;
						OclipsePlugin.logAndShowError(realException);
					} catch (InterruptedException e) {
						// Operation cancelled by user
					}
				} else {
					MessageDialog.openError(activeShell, Messages.NewOSpace_dialogTitle, MessageFormat.format(
							Messages.NewOSpace_alreadyExists__0____1__, ospaceName, ospace.getModule().getName()));
				}
			}
		}
		return null;
	}

	/**
	 * Create a new OSpace in the given module, refresh the affected projects
	 * in the background and notify the model listeners.
	 * 
	 * @return The new OSpace
	 * @throws CoreException
	 */
	protected IOSpace addOSpace(OScriptModule oscriptModule, final String ospaceName, IProgressMonitor monitor)
			throws CoreException {
		final OSpace ospace = OScriptElementFactory.getInstance().createOSpace(oscriptModule, ospaceName);
		// The OSpace is attached to the module before the refresh thread asks the module folder
		// for its file.
		oscriptModule.addOSpace(ospace);

		// The refresh runs on its own thread, so addOSpace returns and listeners are notified
		// before the projects are refreshed; a failure there is only logged.
		new Thread("Refreshing Resources") { //$NON-NLS-1$
			@Override
			public void run() {
				try {
					// Maps the OSpace file's raw location to workspace files; the same location
					// can appear in several projects, and each such project is refreshed to full
					// depth, while no match refreshes nothing.
					IFile files[] = ResourcesPlugin.getWorkspace().getRoot()
							.findFilesForLocationURI(oscriptModule.getModuleFolder().getOSpaceFile(ospace)
									.getRawLocationURI());

					for (IFile iFile : files) {
						iFile.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
					}

				} catch (CoreException e) {
					OclipsePlugin.log(e);
				}

			}
		}.start();

		// A CHILD_ADDED event with the module as parent lets views insert the new OSpace under it.
		OScriptModelManager.getOScriptModel().notifyOScriptElementListeners(
				new OScriptElementChangeEvent(oscriptModule, ospace, OScriptElementChangeEvent.CHILD_ADDED));

		return ospace;
	}
}
