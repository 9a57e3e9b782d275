package com.weldero.oclipse.ui.dialogs;

import com.weldero.cside.util.XlateProperties;
import com.weldero.cside.util.XlatePropertyFileManager;
import com.weldero.oclipse.OclipsePlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * An editor dialog used to create new translation entries in any of the
 * available {@link XlateProperties} files.
 * It provides controls for selecting the file, specifying the group, key
 * and translation value.
 */
public class NewXlateDialog extends AbstractEditXlateDialog {
	/*
	 * The text the user has selected in the source code editor.
	 */
	private String fTargetString;
	
	/*
	 * The translation entry created for the selected text.
	 */
	private String fXlateKey;
	
	/*
	 * The properties file containing the new translation.
	 */
	private XlateProperties fPropertyFile;
	
	/**
	 * The selected text seeds both the suggested key and the translation value.
	 */
	public NewXlateDialog(Shell parentShell, String targetString) {
		super(parentShell);
		
		fTargetString = targetString;
	}
	
	/**
	 * Null until Replace succeeds with a valid form, then "[group.key]", for example
	 * "[Web.Title]".
	 */
	public String getXlateReplacement() {
		String xlateReplacement = null;
		
		if (fXlateKey != null) {
			xlateReplacement = new StringBuilder("[").append(fXlateKey).append("]").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return xlateReplacement;
	}
	
	public XlateProperties getXlateFile() {
		return fPropertyFile;
	}
	
	protected String getDialogTitle() {
		return "New Xlate";
	}
	
	/**
	 * Creates the editor controls and populates them with some
	 * suggested values.
	 * 
	 * @param parent The parent window.
	 * 
	 * @return The object representing the dialog window.
	 */
	protected Control createDialogArea(Composite parent) {
		Control area = super.createDialogArea(parent);
		
		populatePropertiesCombo();
		
		fPropertiesCombo.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				propertiesSelected();
			}
		});
		
		fKeyField.setText(XlatePropertyFileManager.getInstance().suggestNewXlateKey(fTargetString));
		fTranslationField.setText(fTargetString);
		
		return area;
	}
	
	/**
	 * Restores the file and group saved by replaceButtonPressed(). Nothing is restored if the
	 * saved file no longer exists. The group is restored only if that file still contains it.
	 */
	protected void firstFocus() {
		String priorPropertyFile = OclipsePlugin.getWorkspacePref("com.weldero.cside.newXlateLastPref", null);
		if (priorPropertyFile != null) {
			XlatePropertyFileManager fileManager = XlatePropertyFileManager.getInstance();
			XlateProperties file = fileManager.getPropertyByName(priorPropertyFile);
			
			/*
			 * Make sure the prior file still exists.
			 */
			if (file == null) {
				return;
			}
			// The combo text must be set before propertiesSelected(), which loads the groups for
			// that name.
			fPropertiesCombo.setText(priorPropertyFile);
			
			/*
			 * Load the groups of the prior file.
			 */
			propertiesSelected();
			
			String priorGroup = OclipsePlugin.getWorkspacePref("com.weldero.cside.newXlateLastGroup", null);
			if (priorGroup != null) {
				/*
				 * Make sure they haven't changed their selected properties
				 * file which would invalidate the group search.
				 */
				if (priorPropertyFile.equals(fPropertiesCombo.getText())) {
					/*
					 * Make sure the prior file still has the group.
					 */
					if (file.containsGroup(priorGroup)) {
						fGroupCombo.setText(priorGroup);
					}
				}
			}
		}
		
	}
	
	/**
	 * Saves the values that the user has specified.
	 */
	protected void replaceButtonPressed() {
		// An invalid form shows an error and leaves the dialog open.
		if (validateForm()) {
			/*
			 * Save the selected properties file.
			 */
			OclipsePlugin.setWorkspacePref("com.weldero.cside.newXlateLastPref", fPropertiesCombo.getText());
			
			/*
			 * Save the selected group.
			 */
			OclipsePlugin.setWorkspacePref("com.weldero.cside.newXlateLastGroup", fGroupCombo.getText());
			
			// Non-null here, because validateForm() just passed on the same fields.
			fXlateKey = formatChosenXlate();
			XlateProperties props = getSelectedPropertyFile();
			if (props != null) {
				props.setProperty(fXlateKey, fTranslationField.getText());
			}
			setReturnCode(FindXlateDialog.RETURN_CODE_REPLACE);
			close();
		}
	}
	
	/**
	 * Fills-in the Properties File drop list with all the .properties
	 * files configured to be used in translation.
	 */
	private void populatePropertiesCombo() {
		fXlateProperties = XlatePropertyFileManager.getInstance().getXlateProperties();
		
		fPropertiesCombo.removeAll();
		
		int count = fXlateProperties.size();
		for (int i = 0; i < count; i++) {
			XlateProperties props = fXlateProperties.get(i);
			
			String fileName = props.getName();
			
			// Inserting at index i keeps the combo order matching fXlateProperties.
			fPropertiesCombo.add(fileName, i);
		}
	}
	
	/**
	 * Fills-in the Group dropped list with all of the groups in the selected 
	 * .properties file. This method is called each
	 * time the user selected a different properties file. 
	 */
	private void propertiesSelected() {
		if (fPropertiesCombo.getText() != null) {
			
			if (! fReplaceButton.isEnabled()) {
				fReplaceButton.setEnabled(true);
			}
			
			// Null when the name matches no known file, in which case the group combo gets a
			// single empty item.
			fPropertyFile = getSelectedPropertyFile();
			populateGroupCombo();
		}
		else {
			if (fReplaceButton.isEnabled()) {
				fReplaceButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * Fills a list with all the groups in the selected .properties file where
	 * the translation entry can be added.
	 */
	private void populateGroupCombo() {
		if (fPropertyFile != null) {
				fGroupCombo.setItems(fPropertyFile.getSortedGroups());
		}
		else {
			fGroupCombo.setItems(new String[] { "" });
		}
	}
	
	/**
	 * @return The properties file the user has selected to add the
	 * 	new translation entry.
	 */
	private XlateProperties getSelectedPropertyFile() {
		return XlatePropertyFileManager.getInstance().getPropertyByName(fPropertiesCombo.getText());
	}

	/**
	 * Formats the selected group and key in to a
	 * key suitable for use within O-Script.
	 * 
	 * @return The selected translation entry.
	 */
	private String formatChosenXlate() {
		String xlate = null;
		
		if (getFormError() == null) {
			// Group "Web" and key "Title" give "Web.Title". Null if the fields are invalid.
			xlate = new StringBuilder(fGroupCombo.getText())
			.append(".").append(fKeyField.getText()).toString(); 
		}
		return xlate;
	}
	
	/**
	 * @return <code>True</code> if the important Xlate entry fields
	 * 	appear to be valid, <code>false</code> otherwise.
	 */
	private boolean validateForm() {
		boolean ok = true;
		String errorMsg = getFormError();
		if (errorMsg != null){
			ok = false;
			MessageDialog.openError(getShell(), getDialogTitle(), errorMsg);
		}
		
		return ok;
	}
	
	/**
	 * @return <code>String</code> containing an error message describing
	 * 	why the current entries are not valid, <code>null</code> if they
	 * 	are valid.
	 */
	private String getFormError() {
		return getXlateFormatError(fGroupCombo.getText(), fKeyField.getText());
	}

	/**
	 * Tests a translation entry for the correct formatting.
	 * 
	 * @param group The proposed group.
	 * @param key The proposed key.
	 * 
	 * @return Returns <code>null</code> if the translation specification
	 * 	pair appears to be correctly formatted, <code>String</code>
	 * 	containing a description of the problem otherwise.
	 */
	public static String getXlateFormatError(String group, String key) {
		// Checks run in order and only the first failure is reported. The group is checked before
		// the key.
		String errorMsg = null;
		
		if (group == null || group.length() == 0) {
			errorMsg = "The xlate group cannot be empty.";
		}
		else if (! group.matches("[a-zA-Z0-9_]+")) { //$NON-NLS-1$
			errorMsg = "The xlate group must only contain letters, digits, and underscores."; //$NON-NLS-1$
		}
		else if (key == null || key.length() == 0) {
			errorMsg = "The xlate key cannot be empty."; //$NON-NLS-1$
		}
		else if (! key.matches("[a-zA-Z0-9_\\.\\-]+")) { //$NON-NLS-1$
			errorMsg = "Invalid xlate key specified."; //$NON-NLS-1$
		}
		
		return errorMsg;
	}
	
	/**
	 * The group list is reset because the previously selected file may no longer be listed.
	 */
	protected void reloadPropertyFiles() {
		populatePropertiesCombo();
		fGroupCombo.setItems(new String[] {""});
	}
}
