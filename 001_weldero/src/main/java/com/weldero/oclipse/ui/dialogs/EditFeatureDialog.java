/*
 * Edits a feature's value as free text in a multi-line box. The constructor picks the display
 * string for STRING-typed features and the raw value otherwise. saveFeature writes the text back
 * in the matching form, notifies model listeners, and saves the owning OSpace.
 */
package com.weldero.oclipse.ui.dialogs;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IStringFeature;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.ValueType;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for editing a text feature.
 */
public class EditFeatureDialog extends AbstractEditFeatureDialog {

	/**
	 * Initial text for the box, captured once in the constructor; it is not refreshed from the
	 * feature later.
	 */
	protected String fContents;
	protected Text fTextBox;
	
	/**
	 * Constructs a new EditFeatureDialog.
	 * 
	 * @param parentShell the parent shell
	 * @param feature the feature to edit
	 */
	public EditFeatureDialog(Shell parentShell, IFeature feature) {
		super(parentShell, feature);
		
		if (feature.getValueType() == ValueType.STRING) {
			fContents = feature.getDisplayString();
		} else {
			fContents = feature.getValue();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		// Only delegates to the superclass.
		super.configureShell(newShell);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		GridData gridData = new GridData();
		GC gc;
		FontMetrics fm;

		layout.numColumns = 1;
		area.setLayout(layout);
		
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		
		fTextBox = new Text(area, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		// The GC is used only to read font metrics and is disposed at once, because it holds a
		// native resource.
		gc = new GC(fTextBox);
		fm = gc.getFontMetrics();
		gc.dispose();
		// Sizes the box to roughly 5 lines by 70 characters in the widget's current font.
		gridData.heightHint = Dialog.convertHeightInCharsToPixels(fm, 5);
		gridData.widthHint = Dialog.convertWidthInCharsToPixels(fm, 70);
		fTextBox.setLayoutData(gridData);
		fTextBox.setText(fContents);
		
		fTextBox.setEditable(!fReadOnly);

		return area;
	}

	/*
	 * (non-Javadoc)
	 * @see com.weldero.oclipse.ui.dialogs.AbstractEditFeatureDialog#saveFeature()
	 */
	@Override
	protected boolean saveFeature() {
		String text = fTextBox.getText();

		// String features take the text as a display string; every other feature gets the raw
		// value, with line breaks removed.
		if (fFeature instanceof IStringFeature) {
			((IStringFeature) fFeature).setDisplayString(text);
		} else {
			// Strip all CR's and LF's
			text = text.replace("\r", "");
			text = text.replace("\n", "");
			fFeature.setValue(text);
		}

		try {
			// Listeners are notified before the OSpace is saved. A failed save is logged, and
			// the method returns false.
			OScriptModelManager.getOScriptModel().notifyOScriptElementListeners(
					new OScriptElementChangeEvent(fFeature.getOwningObject(), fFeature, OScriptElementChangeEvent.ELEMENT_CHANGED));
			fFeature.getOwningObject().getOSpace().save();
		} catch (final CoreException e) {
			OclipsePlugin.log(e);
			return false;
		}
		
		return true;
	}

}
