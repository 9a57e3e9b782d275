/*
 * Abstract base wizard page whose subclasses build their controls with createSourceFolderGroup,
 * createTextGroup and createValidationMessageGroup and implement validatePage. Every text edit and
 * every combo selection re-runs validatePage and passes the result to setPageComplete. The source
 * folder combo shows each model source folder by the display string the controller gives, and a
 * map turns the chosen string back into the folder. setSelectedElement must run before
 * createSourceFolderGroup so that the controller can preselect a default folder.
 */
package com.weldero.oclipse.ui.wizard;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.OScriptModelManager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * @description This is a common wizard page for OScript elements
 */
public abstract class NewOScriptElementWizardPage extends WizardPage {

    /**
     * Public and mutable, but read only while a group is being built, so changing them later does
     * not resize existing widgets.
     */
    public int TEXT_FIELD_WIDTH = 250;
    public int LABEL_WIDTH = 120;

    /**
     * Null until createSourceFolderGroup runs, so getSourceFolder and validateSourceFolder need
     * that call first.
     */
    protected Combo sourceFolderCombo;

    /**
     * Supplies the default source folder and the display string that keys sourceFolderMap.
     */
    private NewOScriptElementController controller;

    /*
     * this element should be used for getting default values in dialog
     */
    protected IOScriptElement selectedElement = null;
    /**
     * Keyed by the same display string added to the combo; two folders with equal strings would
     * leave only the last one in the map.
     */
    private Map<String, ISourceFolder> sourceFolderMap = new HashMap<String, ISourceFolder>();

    protected Label errMsgLabel;

    /**
     * One listener shared by every text field from createTextGroup, so each keystroke revalidates
     * the whole page.
     */
    protected Listener modifyListener = new Listener() {

        @Override
        public void handleEvent(Event e) {
            setPageComplete(validatePage());
        }
    };

    /**
     * Constructor
     *
     * @param pageName
     * @param controller
     */
    public NewOScriptElementWizardPage(String pageName, NewOScriptElementController controller) {
        super(pageName);

        this.controller = controller;
    }

    /**
     * validate the wizard page and return result as boolean
     *
     * @return
     */
    protected abstract boolean validatePage();

    /**
     * create simple text group
     *
     * @param parent
     * @param labelText
     * @param defaultTextFieldValue
     * @return
     */
    protected Text createTextGroup(Composite parent, String labelText, String defaultTextFieldValue) {
        Composite widgetGroup = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // SWT's Text.setText rejects null, so a missing default becomes empty text.
        if (defaultTextFieldValue == null) {
            defaultTextFieldValue = "";
        }
        layout.numColumns = 2;
        widgetGroup.setLayout(layout);
        widgetGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label label = new Label(widgetGroup, SWT.NONE);
        label.setText(labelText);
        label.setFont(parent.getFont());

        GridData labelGridData = new GridData();
        labelGridData.widthHint = LABEL_WIDTH;
        label.setLayoutData(labelGridData);

        Text textField = new Text(widgetGroup, SWT.BORDER);
        GridData fieldLayoutData = new GridData(GridData.FILL_HORIZONTAL);
        fieldLayoutData.widthHint = TEXT_FIELD_WIDTH;
        textField.setLayoutData(fieldLayoutData);
        textField.setFont(parent.getFont());
        textField.setText(defaultTextFieldValue);

        // Attached after setText, so the initial value does not trigger validatePage.
        textField.addListener(SWT.Modify, modifyListener);

        return textField;
    }

    /**
     * create source folder group
     *
     * @param composite
     */
    protected void createSourceFolderGroup(Composite composite) {
        Composite widgetGroup = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        widgetGroup.setLayout(layout);
        widgetGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label label = new Label(widgetGroup, SWT.NONE);
        label.setText(Messages.NewOScriptElementWizardPage_sourceFolder);
        GridData labelGridData = new GridData();
        labelGridData.widthHint = LABEL_WIDTH;
        label.setLayoutData(labelGridData);

        sourceFolderCombo = new Combo(widgetGroup, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL);
        int i = 0;
        // Stays 0 when no folder equals the default, so a null default selects the first entry.
        int defaultIndex = 0;
        ISourceFolder defaultSourceFolder = controller.getDefaultSourceFolder(selectedElement);
        for (ISourceFolder sourceFolder : OScriptModelManager.getOScriptModel().getSourceFolders()) {
            String sourceFolderName = controller.getSourceFolderString(sourceFolder);
            sourceFolderCombo.add(sourceFolderName);
            sourceFolderMap.put(sourceFolderName, sourceFolder);

            // i counts in add order, so it matches the combo index; with folders A, B, C and
            // default B, defaultIndex becomes 1.
            if (sourceFolder.equals(defaultSourceFolder)) {
                defaultIndex = i;
            }
            i++;
        }
        // With no source folders the combo is empty, this selects nothing, and getSourceFolder
        // then finds no entry and returns null.
        sourceFolderCombo.select(defaultIndex);

        sourceFolderCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        sourceFolderCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setPageComplete(validatePage());
            }
        });
    }

    /**
     * display the validation errors in a label
     *
     * @param parent
     */
    protected void createValidationMessageGroup(Composite parent) {

        Composite widgetGroup = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        widgetGroup.setLayout(layout);
        widgetGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // WRAP lets long messages break over lines instead of being cut off.
        errMsgLabel = new Label(widgetGroup, SWT.WRAP);
        errMsgLabel.setFont(parent.getFont());
        errMsgLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));

        GridData labelGridData = new GridData();
        labelGridData.grabExcessHorizontalSpace = true;
        errMsgLabel.setLayoutData(labelGridData);
    }

    /**
     * display message in an error label
     *
     * @param msg
     */
    protected void displayErrorMessage(String msg) {
        // Calls made before createValidationMessageGroup, or after disposal, are ignored.
        if (errMsgLabel == null || errMsgLabel.isDisposed() || msg == null) {
            return;
        }
        errMsgLabel.setText(msg);
        // don't forget label's parent
        errMsgLabel.getParent().layout();
    }

    protected void clearErrorMessage() {
        // Blank text hides the message while keeping the label in place.
        displayErrorMessage("");
    }

    /**
     * validate source folder
     *
     * @return
     */
    protected boolean validateSourceFolder() {
        ISourceFolder sourceFolder = getSourceFolder();
        if (sourceFolder != null) {
            return true;
        }

        return false;
    }

    /**
     * return selected source folder
     *
     * @return
     */
    public ISourceFolder getSourceFolder() {
        // In a READ_ONLY combo the text is the chosen item, so it can serve as the map key.
        String selectedSourceFolderName = sourceFolderCombo.getText();
        return sourceFolderMap.get(selectedSourceFolderName);
    }

    /**
     * Takes effect only when called before createSourceFolderGroup reads it to pick the default.
     */
    public void setSelectedElement(IOScriptElement selectedElement) {
        this.selectedElement = selectedElement;
    }
}
