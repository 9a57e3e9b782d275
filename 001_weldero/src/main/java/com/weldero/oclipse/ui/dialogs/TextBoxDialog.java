/*
 * Shows a string in a read-only, wrapped, vertically scrolling text box inside a 400 by 200 dialog
 * with a single OK button. The constructor stores title and contents, which configureShell and
 * createDialogArea later apply to the shell and the text widget.
 */
package com.weldero.oclipse.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Displays string contents in a dialog
 */
public class TextBoxDialog extends Dialog {

    protected String fDialogTitle;

    protected String fContents;

    protected Text fTextBox;

    public TextBoxDialog(Shell parentShell, String dialogTitle, String contents) {
        super(parentShell);
        fDialogTitle = dialogTitle;
        fContents = contents;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(fDialogTitle);
        newShell.setSize(400, 200);
    }

    // create the buttons in the button bar
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the only button and the default one, so pressing Enter closes the dialog.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite)super.createDialogArea(parent);
        GridLayout layout = new GridLayout();
        GridData gridData = new GridData();
        layout.numColumns = 1;
        area.setLayout(layout);

        // Filling and grabbing in both directions makes the text box take all of the dialog area,
        // so long contents scroll rather than resize the dialog.
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.verticalAlignment = GridData.FILL;
        gridData.grabExcessVerticalSpace = true;

        fTextBox = new Text(area, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        fTextBox.setLayoutData(gridData);
        // SWT rejects a null string here, so contents must not be null.
        fTextBox.setText(fContents);

        return area;
    }
}
