/*
 * Shows the Override Features dialog for an OSpace object and inserts the chosen features into
 * that object's source editor. The target is the selected element kept by
 * AbstractOScriptMenuHandler or, if none, the element from getEditorObject. When no editor is
 * active, one is opened for the object before insertion.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.ui.dialogs.OverrideFeaturesDialog;
import com.weldero.oclipse.ui.editor.OScriptSourceEditor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.PlatformUI;

public class OverrideFeaturesHandler extends AbstractOScriptMenuHandler {

    @Override
    public boolean isEnabled() {
        // Enabled for an OScript source editor or for any selected element, even one that is not
        // an IOSpaceObject, in which case execute does nothing.
        if (this.activeEditor instanceof OScriptSourceEditor) {
            return true;
        } else if (this.selectedOSpaceElement != null) {
            return true;
        }
        return false;
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        try {
            if (this.selectedOSpaceElement == null) {
                // The looked-up element is stored in the shared field rather than a local.
                this.selectedOSpaceElement = getEditorObject();
            }
            // Anything that is not an IOSpaceObject, null included, skips the dialog.
            if (this.selectedOSpaceElement instanceof IOSpaceObject) {
                OverrideFeaturesDialog dialog = new OverrideFeaturesDialog(PlatformUI
                        .getWorkbench().getActiveWorkbenchWindow().getShell(),
                        this.selectedOSpaceElement);
                dialog.open();
                // Any return code other than CANCEL counts as accepted.
                if (dialog.getReturnCode() != Dialog.CANCEL) {
                    if (this.activeEditor == null) {
                        this.activeEditor = openEditor(this.selectedOSpaceElement);
                    }
                    // If the active or newly opened editor is not an OScriptSourceEditor, nothing
                    // is inserted.
                    if (this.activeEditor instanceof OScriptSourceEditor) {
                        // insertFeatures returns an offset; the caret is placed there with zero
                        // length and the editor is activated so the inserted text is visible.
                        int pos = ((OScriptSourceEditor) this.activeEditor).insertFeatures(dialog
                                .getResult());
                        ((OScriptSourceEditor) this.activeEditor).selectAndReveal(pos, 0);
                        this.activeEditor.getSite().getPage().activate(this.activeEditor);
                    }
                }
            }
            return null;
        } catch (CoreException e) {
            // CoreException from the lookup or from opening the editor is rethrown as an
            // ExecutionException carrying its message.
            throw new ExecutionException(String.format("Override Features failed: %s", //$NON-NLS-1$
                    e.getMessage()), e);
        }
    }
}
