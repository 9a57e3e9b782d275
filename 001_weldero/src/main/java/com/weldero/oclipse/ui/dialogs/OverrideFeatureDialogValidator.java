/*
 * Enables OK only when at least one element is selected: a non-empty selection yields an OK status
 * with an empty message, an empty one an ERROR status with a localized prompt.
 */
package com.weldero.oclipse.ui.dialogs;

import com.weldero.oclipse.Messages;
import com.weldero.oclipse.OclipsePlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

public class OverrideFeatureDialogValidator implements ISelectionStatusValidator {

    @Override
    public IStatus validate(Object[] selection) {
        if (selection.length > 0)
            return new Status(IStatus.OK, OclipsePlugin.getID(), "");
        return new Status(IStatus.ERROR, OclipsePlugin.getID(),
                Messages.getString("OverrideFeaturesDialog_selectAtLeastOneFeature")); //$NON-NLS-1$
    }
}
