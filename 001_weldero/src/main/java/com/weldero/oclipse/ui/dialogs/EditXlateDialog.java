/*
 * Edits the translation of one xlate key in whichever property files contain it. The constructor
 * builds the key and collects the matching files into a name-sorted map, and createDialogArea
 * lists them in a combo. populateDialog fills the group, key and translation fields for the
 * selected file. replaceButtonPressed writes the edited translation into that file.
 * reloadPropertyFiles rebuilds both the list and the fields.
 */
package com.weldero.oclipse.ui.dialogs;

import com.weldero.cside.util.XlateProperties;
import com.weldero.cside.util.XlatePropertyFileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for editing a single xlate.
 */
public class EditXlateDialog extends AbstractEditXlateDialog {
	/**
	 * The file currently selected in the combo; replaceButtonPressed writes to it, and it stays
	 * null until populateDialog runs with a file selected.
	 */
	private XlateProperties fProperties;
	/**
	 * Maps file name to properties for files holding fXlateKey; the TreeMap keeps names sorted, so
	 * the combo lists them alphabetically.
	 */
	private TreeMap<String, XlateProperties> CandidateProperties =  new TreeMap<String, XlateProperties>();
	/**
	 * Snapshot of the map's keys in sorted order, rebuilt by getPropertyFilesforTargetXlate.
	 */
	private String[] CandidatePropertyFileNames;
	private String fXlateKey;
	
	/**
	 * True while no candidate file exists; it stops the Modify listener from enabling the Replace
	 * button.
	 */
	private boolean fDisableReplaceButton = true;
	/**
	 * Public flag for callers, set only in the constructor when no file contains the key.
	 */
	public boolean noPropertyFilesFound = false;
	
	/**
	 * Constructs a new EditXlateDialog.
	 * 
	 * @param parentShell the parent shell
	 * @param targetXlate the xlate to edit
	 */
	public EditXlateDialog(Shell parentShell, String targetXlate) {
		super(parentShell);
		String [] targetXlateParts = XlatePropertyFileManager.getInstance().splitKey(targetXlate);
		// Keeps only the first two parts of the split key, joined with a dot.
		fXlateKey = targetXlateParts [0] + "." + targetXlateParts [1];
		getPropertyFilesforTargetXlate();
		// No file holds this key, so the flag is set and this dialog is removed as a preference
		// change listener on the "com.weldero.cside" node.
		if (CandidatePropertyFileNames.length == 0) {
			noPropertyFilesFound = true;
			final IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.weldero.cside");
			prefs.removePreferenceChangeListener(this);
		}
	}
	
	/**
	 * @see com.weldero.oclipse.ui.dialogs.AbstractEditXlateDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle() {
		return "Edit Xlate";
	}

	
	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		final Control area = super.createDialogArea(parent);
	
		fPropertiesCombo.addSelectionListener(new SelectionAdapter() {
	
			public void widgetSelected(SelectionEvent e) {
				populateDialog();
			}
		});
	
		// The combo must be filled before firstFocus calls populateDialog, which reads its text.
		populateProperties();
		fGroupCombo.setEnabled(false);
		fKeyField.setEditable(false);
		fTranslationField.addListener(SWT.Modify, new Listener() {
	
			public void handleEvent(Event e) {
				// SWT also fires Modify when populateDialog sets the text, so filling the field
				// counts as a change too.
				if (!fDisableReplaceButton) fReplaceButton.setEnabled(true);
			}
		});
	
	
		return area;
	}

	@Override
	protected void firstFocus() {
		populateDialog();
	}

	/**
	 * Appends to CandidateProperties without clearing it, so callers that rebuild must clear the
	 * map first, as populateProperties does.
	 */
	private void getPropertyFilesforTargetXlate() {
		/* get property files that contain fXlateKey */
		for (XlateProperties thisProperty: XlatePropertyFileManager.getInstance().getXlateProperties()) {
			if (thisProperty.getProperty(fXlateKey) != null) {
				CandidateProperties.put(thisProperty.getName(), thisProperty);
			}
		}
		
		final List<String> names = new ArrayList<String>(CandidateProperties.keySet());
		CandidatePropertyFileNames = names.toArray(new String[names.size()]);
	}
	
	private void populateProperties() {
		CandidateProperties.clear();
		getPropertyFilesforTargetXlate();
		
		if (CandidatePropertyFileNames.length != 0) {
			fPropertiesCombo.setEnabled(true);
			fPropertiesCombo.setItems(CandidatePropertyFileNames);
			fPropertiesCombo.select(0);
			fDisableReplaceButton = false;
		} else {
			fPropertiesCombo.setEnabled(false);
			// A single blank item leaves the combo text empty, which sends populateDialog into its
			// branch that clears the fields.
			fPropertiesCombo.setItems(new String[] {""});
			fPropertiesCombo.select(0);
			fDisableReplaceButton = true;
		}
	}
	
	private void populateDialog() {
		String propertiesName = fPropertiesCombo.getText();
	
		if (propertiesName != null && !propertiesName.trim().equals("")) {
			fReplaceButton.setEnabled(true);
			fProperties = CandidateProperties.get(propertiesName);
			// Splits at the first dot: for "grp.name" the group is "grp" and the key is "name".
			int dotIndex = fXlateKey.indexOf('.');
			String xlateGroup = "";
			String xlateKey = fXlateKey;
	
			if (dotIndex > -1) {
				xlateGroup = fXlateKey.substring(0, dotIndex);
				xlateKey = fXlateKey.substring(dotIndex + 1);
			}
	
			fGroupCombo.setItems(new String[] {xlateGroup});
			fGroupCombo.select(0);
			fKeyField.setText(xlateKey);
			fTranslationField.setText(fProperties.getProperty(fXlateKey));
		} else {
			fReplaceButton.setEnabled(false);
			fGroupCombo.setItems(new String[] {""});
			fGroupCombo.select(0);
			fKeyField.setText("");
			fTranslationField.setText("");
		}
	}
	
	/**
	 * @see com.weldero.oclipse.ui.dialogs.AbstractEditXlateDialog#replaceButtonPressed()
	 */
	@Override
	protected void replaceButtonPressed() {
		// With no file selected, nothing is written and the dialog just closes.
		if (fProperties != null) {
			fProperties.setProperty(fXlateKey, fTranslationField.getText());
			// RETURN_CODE_REPLACE is set only when a file was actually updated; otherwise the dialog
			// just closes.
			setReturnCode(RETURN_CODE_REPLACE);
		}
	
		close();
	}

	/**
	 * @see com.weldero.oclipse.ui.dialogs.AbstractEditXlateDialog#reloadPropertyFiles()
	 */
	@Override
	protected void reloadPropertyFiles() {
		// The order matters: populateDialog reads the combo selection that populateProperties has
		// just reset to the first file.
		populateProperties();
		populateDialog();
	}

}
