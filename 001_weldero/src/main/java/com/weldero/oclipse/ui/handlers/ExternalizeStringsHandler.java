/*
 * Command handler that opens the active editor's externalize-strings dialog. Unlike the
 * source-only handlers, it is enabled for any editor of the shared text-editor base type.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ExternalizeStringsHandler extends AbstractOScriptMenuHandler {

  public ExternalizeStringsHandler() {
    super();
  }

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    if (activeEditor instanceof AbstractOclipseTextEditor) {
      ((AbstractOclipseTextEditor) activeEditor).runExternalizeStringsDialog();
    }
    return null;
  }

  @Override
  public boolean isEnabled() {
    if (!(activeEditor instanceof AbstractOclipseTextEditor)) return false;

    return true;
  }

}
