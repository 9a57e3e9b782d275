/*
 * Command handler that formats the element at the current text selection in a source editor.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.ui.editor.OScriptSourceEditor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;

public class FormatElementHandler extends AbstractOScriptMenuHandler {

  @Override
  public boolean isEnabled() {
    if (activeEditor instanceof OScriptSourceEditor) {
      return true;
    }
    return false;
  }

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    if (activeEditor instanceof OScriptSourceEditor) {
      // A cached structured selection does not match TextSelection and skips formatting. Only a
      // null selection leads to fetching the editor's text selection, which then stays in the
      // field until the next setEnabled call.
      if (currentSelection == null) {
        currentSelection = ((OScriptSourceEditor) activeEditor).getSelectionProvider().getSelection();
      }

      if (currentSelection instanceof TextSelection) {
        ((OScriptSourceEditor) activeEditor).formatElement((ITextSelection) currentSelection);
      }
    }
    return null;
  }

}
