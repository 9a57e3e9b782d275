package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.ui.wizard.export.ExportOScriptProblemMarkersWizard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Always enabled. It opens the problem-marker export wizard in a dialog parented to the shell
 * captured in setEnabled. Unlike the menu handlers, this one tracks only the shell.
 */
public class ExportOScriptProblemMarkersHandler extends AbstractHandler {

  /**
   * Null when the evaluation context held no Shell, and in that case the dialog is created without
   * a parent.
   */
  protected Shell activeShell;

  public Object execute(ExecutionEvent event) throws ExecutionException {
    ExportOScriptProblemMarkersWizard wizard = new ExportOScriptProblemMarkersWizard();
    // The wizard is initialised with the workbench and no selection.
    wizard.init(PlatformUI.getWorkbench(), null);
    
    WizardDialog dialog = new WizardDialog(activeShell, wizard);
    // create builds the dialog's controls before open shows it.
    dialog.create();
    dialog.open();
    
    return null;
  }
  
  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public void setEnabled(Object evaluationContext) {
    super.setEnabled(evaluationContext);
    Object obj = HandlerUtil.getVariable(evaluationContext, ISources.ACTIVE_SHELL_NAME);
    if (obj instanceof Shell) {
      activeShell = (Shell) obj;
    } else {
      activeShell = null;
    }
  }

}
