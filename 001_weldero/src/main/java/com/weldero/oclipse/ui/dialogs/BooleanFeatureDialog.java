/*
 * Edits a boolean feature with True and False radio buttons. A current value of "false" in any
 * letter case selects False, and anything else, including null, selects True. saveFeature writes
 * "true" or "false" through OScriptModelUtils.setFeature, and that call's result decides whether
 * the dialog closes. In read-only mode both buttons are disabled.
 */
package com.weldero.oclipse.ui.dialogs;

import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.OScriptModelUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class BooleanFeatureDialog extends AbstractEditFeatureDialog {

	/**
	 * Only the True button is kept, because False is always its complement within the radio pair.
	 */
	private Button fRadioButtonTrue;
	
	public BooleanFeatureDialog(Shell parentShell, IFeature feature) {
		
		super(parentShell, feature);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		
		super.configureShell(newShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite area = (Composite) super.createDialogArea(parent);
		
		// Radio buttons in the same composite exclude each other, so exactly one stays selected.
		fRadioButtonTrue = new Button(area, SWT.RADIO);
		fRadioButtonTrue.setText("True");
		
		Button radioButtonFalse = new Button(area, SWT.RADIO);
		radioButtonFalse.setText("False");
		
		String value =fFeature.getValue();
		
		if ( "false".equalsIgnoreCase(value) )
			radioButtonFalse.setSelection(true);
		else
			fRadioButtonTrue.setSelection(true);
		
		// Disabled buttons show the value without allowing changes; the base class then offers
		// only Close.
		if ( fReadOnly ){
			fRadioButtonTrue.setEnabled(false);
			radioButtonFalse.setEnabled(false);
		}
		
		return area;
	}
	
	protected boolean saveFeature() {
		
		// Stays "false" unless True is selected, for example a True selection stores "true".
		String value = "false";
		
		if ( fRadioButtonTrue.getSelection() )
			value = Boolean.TRUE.toString();
		
		return OScriptModelUtils.setFeature(fFeature, value);
	}

}
