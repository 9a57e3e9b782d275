/*
 * Command handler that generates a documentation comment for the element at the text selection of
 * a source editor. isEnabled admits only source editors.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;
import com.weldero.oclipse.ui.editor.OScriptSourceEditor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.TextSelection;

public class AddDocumentationCommentHandler extends AbstractOScriptMenuHandler {

  public AddDocumentationCommentHandler() {
    super();
  }

  @Override
  public boolean isEnabled() {
    if (activeEditor instanceof OScriptSourceEditor) {
      return true;
    }
    return false;
  }

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    if (activeEditor instanceof AbstractOclipseTextEditor) {
      // A structured selection cached by setEnabled is not a TextSelection, so in that case
      // nothing is generated. Only when setEnabled found no structured selection is the editor's
      // own text selection fetched and kept in the field.
      if (currentSelection == null) {
        currentSelection = ((AbstractOclipseTextEditor) activeEditor).getSelectionProvider().getSelection();
      }

      if (currentSelection instanceof TextSelection) {
        ((AbstractOclipseTextEditor) activeEditor).generateElementComment((TextSelection) currentSelection);
      }
    }
    return null;
  }

}
