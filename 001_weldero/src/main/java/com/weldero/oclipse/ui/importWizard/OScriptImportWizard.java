/*
 * Wizard that imports chosen OSpaces into a source folder, with one page collecting the choices
 * and a controller doing the work. init must run before addPages, because it creates both the
 * controller, from the workbench selection, and the page that addPages registers. On finish, the
 * page's values are read and the import runs as a workspace operation under a busy cursor.
 */
package com.weldero.oclipse.ui.importWizard;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.ISourceFolder;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.progress.IProgressService;

public class OScriptImportWizard extends Wizard implements IImportWizard {
    OScriptImportWizardPage mainPage;
    OScriptImportWizardController controller;

    /**
     * @see org.eclipse.jface.wizard.Wizard#performFinish()
     */
    public boolean performFinish() {

	  IProgressService progressService= PlatformUI.getWorkbench().getProgressService();
	  try {
                // The page's values are read here on the UI thread and captured as finals, because
                // busyCursorWhile runs the operation in another thread where the widgets cannot be
                // touched.
                final ISourceFolder sourceFolder = mainPage.getSourceFolder();
                final Object[] checkedItems = mainPage.getCheckedItems();
                final boolean copySupplementalFolders =
                        mainPage.getCopySupplementalFolders();

                progressService.busyCursorWhile(new WorkspaceModifyOperation() {
			      public void execute(IProgressMonitor monitor) throws InvocationTargetException {
                                    HLogger.getLogger().trace("execute OscriptImportWizard");
			    	  try {
                                        controller.importOSpaces(sourceFolder, checkedItems, copySupplementalFolders, monitor);
			    	  } catch (RuntimeException e) {
                                        OclipsePlugin.logAndShowError(e);
			    	  }
			      }
			  });
			  return true;
	  } catch (InvocationTargetException ex) {
		  // Reports the wrapped cause when there is one, falling back to the wrapper itself.
		  Throwable realException= ex.getCause();
		  if (realException == null)
			  realException= ex;
		  OclipsePlugin.logAndShowError(realException);
		  return false;
	  } catch (InterruptedException e) {
		  // A cancelled operation keeps the wizard open without showing an error.
		  return false;
	  } catch (RuntimeException ex) {
		  OclipsePlugin.logAndShowError(ex);
		  return false;
	  }
  }

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("OScript Import Wizard");
		setNeedsProgressMonitor(true);
		controller = new OScriptImportWizardController(selection);
		mainPage = new OScriptImportWizardPage("Import source from OLL", controller);
	}

	@Override
	public void addPages() {
	      super.addPages();
	      addPage(mainPage);
	  }
}
