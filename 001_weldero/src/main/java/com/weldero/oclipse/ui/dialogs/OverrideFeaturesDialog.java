/*
 * Shows one OSpace object as the single root of a checked tree, with the features it inherits
 * below it, so the user can tick the ones to override. The nested content provider ignores the
 * viewer input and always returns the object passed to the constructor as the root. Container mode
 * makes checking a parent check its children, and the validator keeps OK disabled until something
 * is checked. A copy-contents flag is held for callers to set and read; this class itself does not
 * consult it.
 */
package com.weldero.oclipse.ui.dialogs;

import com.weldero.oclipse.Messages;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.ui.view.OScriptElementLabelProvider;
import com.weldero.oclipse.ui.view.module.ModuleViewComparator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.CheckedTreeSelectionDialog;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

public class OverrideFeaturesDialog extends CheckedTreeSelectionDialog {

    private boolean copyContents;

    private static class ContentProvider implements ITreeContentProvider {

        private IOSpaceObject object;

        public ContentProvider(IOSpaceObject object) {
            super();
            this.object = object;
        }

        @Override
        public void dispose() {}

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // Expands the whole tree once real input arrives, so every inherited feature is
            // visible without manual expanding.
            if (viewer instanceof ContainerCheckedTreeViewer && newInput != null) {
                ((ContainerCheckedTreeViewer)viewer).setAutoExpandLevel(ContainerCheckedTreeViewer.ALL_LEVELS);
            }
        }

        @Override
        public Object[] getElements(Object inputElement) {
            // The input element is ignored; the constructor's object is always the only root.
            List<Object> result = new ArrayList<Object>();
            result.add(object);
            return result.toArray();
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            // Objects are tested first, so an object lists its inherited features instead of its
            // ordinary children.
            if (parentElement instanceof IOSpaceObject) {
                return ((IOSpaceObject)parentElement).getInheritedFeatures().toArray();
            }
            if (parentElement instanceof IOScriptElement) {
                return ((IOScriptElement)parentElement).getChildren().toArray();
            }
            return new Object[] {};
        }

        @Override
        public Object getParent(Object element) {
            if (element instanceof IOScriptElement) {
                return ((IOScriptElement)element).getParent();
            }
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            // The root, recognised by an equal fully qualified name, always shows an expander;
            // other elements defer to their own hasChildren().
            if (element instanceof IOSpaceObject
                    && ((IOSpaceObject)element).getFullyQualifiedName().equals(object.getFullyQualifiedName())) {
                return true;
            }
            if (element instanceof IOScriptElement) {
                return ((IOScriptElement)element).hasChildren();
            }
            return false;
        }

    }

    public OverrideFeaturesDialog(Shell parent, IOSpaceObject object) {
        // The input is a plain new Object() because getElements ignores it; it only needs to be
        // non-null so inputChanged turns on auto-expansion.
        super(parent, new OScriptElementLabelProvider(), new ContentProvider(object));
        setTitle(Messages.getString("OverrideFeaturesDialog_title")); //$NON-NLS-1$
        setMessage(String.format("%s\n\n%s", object.getFullyQualifiedName(), //$NON-NLS-1$
                Messages.getString("OverrideFeaturesDialog_message"))); //$NON-NLS-1$
        setValidator(new OverrideFeatureDialogValidator());
        this.setComparator(new ModuleViewComparator());
        setContainerMode(true);
        // Width and height here are in characters, giving a tree about 60 wide and 18 high.
        setSize(60, 18);
        setInput(new Object());
    }

    /**
     * Stored for the caller and returned unchanged by getCopyContents; the dialog never sets it
     * itself.
     */
    public void setCopyContents(boolean copyContents) {
        this.copyContents = copyContents;
    }

    public boolean getCopyContents() {
        return this.copyContents;
    }

    @Override
    public boolean isHelpAvailable() {
        return false;
    }

}
