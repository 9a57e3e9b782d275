/*
 * Base for resizable dialogs that edit the value of a single feature. The constructor fixes
 * read-only mode once, from the owning object's space or the feature's system flag. In read-only
 * mode only a Close button is shown. Otherwise OK calls the subclass's saveFeature, and the dialog
 * stays open when that returns false. The title comes from the feature's value type, and the
 * dialog opens at the mouse pointer.
 */
package com.weldero.oclipse.ui.dialogs;

import com.weldero.cside.util.StringUtils;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ValueType;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractEditFeatureDialog extends Dialog {

	protected IFeature fFeature;

	protected boolean fReadOnly;

	protected AbstractEditFeatureDialog(Shell parentShell, IFeature feature) {

		super(parentShell);
		
		// Adds resizing to the default dialog style.
		setShellStyle(getShellStyle() | SWT.RESIZE);

		IOSpaceObject parentObject = feature.getParentObject();
		fFeature = feature;

		// Evaluated once here, so a later change of the space's read-only state does not affect an
		// open dialog; the feature must have a parent object.
		fReadOnly = parentObject.getOSpace().isReadOnly()
				|| feature.isSystem();

	}

	@Override
	protected Point getInitialLocation(Point initialSize) {

		// Places the dialog's top-left corner at the mouse pointer instead of the default centred
		// position.
		return Display.getDefault().getCursorLocation();
	}

	@Override
	protected void configureShell(Shell newShell) {

		super.configureShell(newShell);

		newShell.setText(getDialogTitle());
	}

	protected String getDialogTitle() {

		String dialogTitle;

		ValueType valueType = fFeature.getValueType();

		// UNDEFINED has no display string to use, so it gets a fixed generic title.
		if (valueType == ValueType.UNDEFINED) {

			dialogTitle = "Edit Feature";
		} else {

			dialogTitle = "Edit "
					+ StringUtils.capitalizeFirstLetter(valueType.getDisplayString());
		}

		return dialogTitle;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		if (fReadOnly) {

			// Create a close button
			createButton(parent, IDialogConstants.CANCEL_ID,
					"Close", true);

		} else {

			// Create OK and Cancel buttons by default
			createButton(parent, IDialogConstants.OK_ID,
					IDialogConstants.OK_LABEL, true);
			createButton(parent, IDialogConstants.CANCEL_ID,
					IDialogConstants.CANCEL_LABEL, false);
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {

		boolean callSuper = true;

		// Only OK in editable mode tries to save; Cancel and Close pass straight through.
		if (buttonId == IDialogConstants.OK_ID && !fReadOnly) {

			if (!saveFeature()) {

				// An error occurred,
				// so we will not close window
				callSuper = false;
			}
		}

		if (callSuper) {

			// For OK the JFace base sets the OK return code and closes, and for Cancel it closes
			// with the cancel code.
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * Returns true when the value was stored; false keeps the dialog open so the user can correct
	 * the input.
	 */
	protected abstract boolean saveFeature();

}
