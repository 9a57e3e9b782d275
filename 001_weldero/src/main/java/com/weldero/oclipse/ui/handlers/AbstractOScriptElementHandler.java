/*
 * Base class for command handlers that act on one script model element. On every setEnabled call
 * it reads the active shell, the current selection and the active part from the evaluation context
 * and stores them in protected fields, which subclasses read in isEnabled and execute. All three
 * fields are assigned on every call, and each falls back to null when the context value has the
 * wrong type, so no value carries over from an earlier context.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.model.oscript.IOScriptElement;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public abstract class AbstractOScriptElementHandler extends AbstractHandler {
  protected IWorkbenchPart activePart;
  protected Shell activeShell;
  protected IOScriptElement selectedElement;

  public AbstractOScriptElementHandler() {
    super();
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

    obj = HandlerUtil.getVariable(evaluationContext, ISources.ACTIVE_CURRENT_SELECTION_NAME);
    if (obj instanceof StructuredSelection) {
      // Only the first selected item is considered. If the first item is not a script element,
      // selectedElement stays null even when later items are script elements.
      obj = ((StructuredSelection) obj).getFirstElement();
      if (obj instanceof IOScriptElement) {
        selectedElement = (IOScriptElement) obj;
      } else {
        selectedElement = null;
      }
    } else {
      selectedElement = null;
    }

    obj = HandlerUtil.getVariable(evaluationContext, ISources.ACTIVE_PART_NAME);
    if (obj instanceof IWorkbenchPart) {
      activePart = (IWorkbenchPart) obj;
    } else {
      activePart = null;
    }
  }

}
