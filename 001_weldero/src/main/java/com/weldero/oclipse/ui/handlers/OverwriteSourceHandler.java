/*
 * Replaces the text of an OSpace object's source editor with a fresh export of that object after
 * the user confirms. The object comes from the selected element or from getEditorObject, and
 * ObjectExporter writes the export to a string. Only after the export is an editor opened, if none
 * is active, so the export runs even when editing is later refused.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.ui.editor.OScriptSourceEditor;
import com.weldero.oscript.compiler.ANTLRBasedParser;
import com.weldero.oscript.export.ObjectExporter;

import java.io.StringWriter;
import java.text.MessageFormat;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditor;

public class OverwriteSourceHandler extends AbstractOScriptMenuHandler {

    @Override
    public boolean isEnabled() {
        // Enabled for an OScript source editor or for any selected element; execute acts only on
        // IOSpaceObject elements.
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
                this.selectedOSpaceElement = getEditorObject();
            }
            if (this.selectedOSpaceElement instanceof IOSpaceObject) {
                // The confirmation names the object by its fully qualified name; declining leaves
                // the editor untouched.
                if (MessageDialog.openConfirm(PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow().getShell(),
                        Messages.OverwriteObjectAction_warning, MessageFormat.format(
                                Messages.OverwriteObjectAction_operationWillOverwriteContents__0__,
                                this.selectedOSpaceElement.getFullyQualifiedName()))) {
                    ANTLRBasedParser parser = new ANTLRBasedParser();
                    StringWriter writer = new StringWriter();
                    // The exporter writes into the StringWriter, whose whole content becomes the
                    // new document text.
                    ObjectExporter exporter = new ObjectExporter(writer, parser, null);
                    exporter.printObject(this.selectedOSpaceElement);

                    if (this.activeEditor == null) {
                        this.activeEditor = openEditor(this.selectedOSpaceElement);
                    }
                    // The cast assumes the editor is an AbstractDecoratedTextEditor;
                    // validateEditorInputState checks that the input may be modified before the
                    // document is changed.
                    if (((AbstractDecoratedTextEditor) this.activeEditor).validateEditorInputState()) {
                        IDocument doc = ((AbstractDecoratedTextEditor) this.activeEditor).getDocumentProvider().getDocument(this.activeEditor.getEditorInput());
                        // Replaces the entire document, so any unsaved edits in that editor are
                        // lost.
                        doc.set(writer.toString());
                    } else {
                        // When the input cannot be modified, the error is logged and shown, and
                        // the document stays as it was.
                        OclipsePlugin
                                .logAndShowError(Messages.EditorActionHandler_unableToValidateEditorState);
                    }
                }
            }
            return null;
        } catch (CoreException e) {
            // CoreException is rethrown as an ExecutionException carrying its message.
            throw new ExecutionException(String.format("Overwrite Source failed: %s", //$NON-NLS-1$
                    e.getMessage()), e);
        }
    }
}
