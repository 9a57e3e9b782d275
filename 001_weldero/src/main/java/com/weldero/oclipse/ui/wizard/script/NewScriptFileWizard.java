package com.weldero.oclipse.ui.wizard.script;

import com.weldero.oclipse.ui.wizard.Messages;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.wizards.newresource.BasicNewFileResourceWizard;

/**
 * A wizard for creating a new empty OScript file. It is the same as a regular
 * file creation wizard, except that it defaults the file type to ".e".
 */
public class NewScriptFileWizard extends BasicNewFileResourceWizard {
  /** The Unique Id of the Wizard **/
  public static final String ID = "com.weldero.oclipse.ui.wizard.NewScriptFileWizard";

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.ui.wizards.newresource.BasicNewFileResourceWizard#init(org.eclipse.ui.IWorkbench
   * , org.eclipse.jface.viewers.IStructuredSelection)
   */
  @Override
  public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
    super.init(workbench, currentSelection);
    // Set after super.init so this title replaces whatever the base wizard set.
    setWindowTitle(Messages.newScriptFileWizard_title);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.ui.wizards.newresource.BasicNewFileResourceWizard#addPages()
   */
  @Override
  public void addPages() {
    // Must run first: it creates the file creation page that the loop below adjusts, and before it
    // getPages() has nothing to find.
    super.addPages();

    for (IWizardPage page : getPages()) {
      if (page instanceof WizardNewFileCreationPage) {
        WizardNewFileCreationPage creationPage = (WizardNewFileCreationPage) page;
        creationPage.setTitle(Messages.newScriptFileWizard_title);
        creationPage.setDescription(Messages.newScriptFileWizard_description);
        // default the file extension to .e
        creationPage.setFileName("NewScriptFile.e"); //$NON-NLS-1$
        // Only the first file creation page is changed.
        break;
      }
    }
  }
}
