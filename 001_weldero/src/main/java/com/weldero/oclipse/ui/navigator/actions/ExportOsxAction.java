/*
 * Exports a single selected ospace or script module with OSXExporter. isValidSelection requires
 * exactly one selected resource whose related model element is an IOSpace or an IOScriptModule.
 * run repeats that check before getSelectedElement resolves the element with unchecked casts. The
 * export then runs as a WorkspaceModifyOperation under the progress service's busyCursorWhile. An
 * IOException from the exporter is wrapped as an OclipseCoreException, export failures are logged
 * and shown to the user, and interruption is ignored.
 */
package com.weldero.oclipse.ui.navigator.actions;

import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.osx.OSXExporter;
import com.weldero.oclipse.ui.navigator.AbstractNavigatorAction;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.progress.IProgressService;

public class ExportOsxAction extends AbstractNavigatorAction {

	/**
	 * Group identifier returned by getActionGroup.
	 */
	private String actionGroup = "group.port";
	private ISelectionProvider selectionProvider;

	public ExportOsxAction(IWorkbenchPage page, ISelectionProvider selectionProvider) {
		this.setText(Messages.ExportOsxAction_exportOSX);
		this.selectionProvider = selectionProvider;
	}

	public boolean isEnabled() {
		return isValidSelection();
	}

	
	/**
	 * Casts without checking, so it is only safe after isValidSelection has returned true for the
	 * current selection.
	 */
	private IOScriptElement getSelectedElement() {
		
		ISelection selection = selectionProvider.getSelection();
		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		IResource resource = (IResource) structuredSelection.getFirstElement();
		IOScriptModel model = OScriptModelManager.getOScriptModel();
		return model.getRelatedElement(resource);	
	}

	private boolean isValidSelection() {
		
		ISelection selection = selectionProvider.getSelection();
		
		if ( selection.isEmpty()) {
			return false;
		}
		
		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		
		// A multi-selection disables the action, because only the first element is ever exported.
		if ( structuredSelection.size() != 1) {
			return false;
		}
		
		Object o = structuredSelection.getFirstElement();
		
		if (o instanceof IResource == false) {
			return false;
		}
		
		IResource resource = (IResource) o;
		IOScriptModel model = OScriptModelManager.getOScriptModel();
		IOScriptElement element = model.getRelatedElement(resource);
		if ( element == null ) {
			return false;
		}
		else if ( element instanceof IOSpace || element instanceof IOScriptModule) {
			return true;
		}

		return false;
	}

	public void run() {
		
		// Re-validates so that getSelectedElement's casts always see a valid single resource.
		if (!isValidSelection()) {
			return;
		}

		// Declared final so the anonymous operation below can capture it.
		final IOScriptElement element = getSelectedElement(); 
		IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
		
		try {
			progressService.busyCursorWhile(new WorkspaceModifyOperation() {
				
				protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException, InterruptedException {
					OSXExporter exporter = new OSXExporter();
					try {
						// The same element-type split as isValidSelection chooses which serializer
						// runs.
						if ( element instanceof IOSpace) {
							exporter.serializeOSpace((IOSpace)element, monitor);
						}
						else if ( element instanceof IOScriptModule) {
							exporter.serializeModule((IOScriptModule)element, monitor);
						}					
					} 
					catch (IOException e) {
						// IOException is not in execute's throws clause, so it is wrapped before
						// it leaves the operation.
						throw new OclipseCoreException(e);
					}
				}
			});
		} 
		catch (InvocationTargetException ex) {
			// Reports the underlying failure; the wrapper itself is used when it carries no cause.
			Throwable e = ex.getCause();
			if ( e == null) {
				e = ex;
			}
			OclipsePlugin.logAndShowError("Failed to export ospaces.", e);			
		} 
		catch (InterruptedException e) {
			//nothing to do here
		}
	}

	/**
	 * Places this action in the port group.
	 */
	public String getActionGroup() {
		return actionGroup;
	}
}
