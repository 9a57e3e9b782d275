/*
 * Command handler that asks the active editor to correct its indentation. It is enabled only when
 * the new-formatter preference is on and the active editor is a source or feature editor.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;
import com.weldero.oclipse.ui.editor.OScriptSourceEditor;
import com.weldero.oclipse.ui.editor.ScriptFeatureEditor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.preference.IPreferenceStore;

public class CorrectIndentationHandler extends AbstractOScriptMenuHandler {

  public CorrectIndentationHandler() {
    super();
  }

  @Override
  public boolean isEnabled() {
    IPreferenceStore prefs = OclipsePlugin.getDefault().getPreferenceStore();
    // The preference is read on every isEnabled call rather than cached, so switching it changes
    // the enablement at the next check.
    boolean newFormatter = prefs.getBoolean("com.weldero.cside.pref.format.useNewFormatter");
    if (!newFormatter) {
      return false;
    }
    if (activeEditor instanceof OScriptSourceEditor) {
      return true;
    }
    if (activeEditor instanceof ScriptFeatureEditor) {
      return true;
    }
    return false;
  }

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    if (activeEditor instanceof AbstractOclipseTextEditor) {
      ((AbstractOclipseTextEditor) activeEditor).correctIndentation();
    }
    return null;
  }

}
