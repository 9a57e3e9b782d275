/*
 * Command handler that calls generateElementComments on the active editor and uses no selection.
 * isEnabled admits only source editors, while execute only requires the editor to be of the shared
 * text-editor base type.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;
import com.weldero.oclipse.ui.editor.OScriptSourceEditor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class AddDocumentationCommentsHandler extends AbstractOScriptMenuHandler {

  public AddDocumentationCommentsHandler() {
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
      ((AbstractOclipseTextEditor) activeEditor).generateElementComments();
    }
    return null;
  }

}
