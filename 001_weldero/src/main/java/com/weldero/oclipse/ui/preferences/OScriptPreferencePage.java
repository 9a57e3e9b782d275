/*
 * Builds a grid-style workbench preference page whose field editors read and write OScript
 * settings under fixed "oscript.pref.*" keys in the plugin's preference store. The workbench calls
 * init before the page's contents are created, so the store is bound before createFieldEditors
 * adds editors that load from it and store back to it.
 */
package com.weldero.oclipse.ui.preferences;

import com.weldero.oclipse.OclipsePlugin;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preferences page for the OscriptPlugin.
 */
public class OScriptPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public OScriptPreferencePage() {
		// GRID style lays every field editor out in one shared column grid, which is why the label
		// and text controls below get explicit spans.
		super(FieldEditorPreferencePage.GRID);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
	 */
	@Override
	protected void createFieldEditors() {
		Composite parent = getFieldEditorParent();
		
		addField(new BooleanFieldEditor("oscript.pref.loadvmonstartup", Messages.pref_oscript_loadVM, parent));
		
		IntegerFieldEditor maxBackupRestorePointField = new IntegerFieldEditor(
				"oscript.pref.maxbackuprestorepoints", Messages.pref_oscript_maxBackupRestorePoints, parent, 8);
		// The upper bound 99999999 has eight digits, matching the text limit of 8 passed above, so
		// any value in range can be typed; the editor rejects anything below -1 as invalid.
		maxBackupRestorePointField.setValidRange(-1, 99999999);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).hint(150, -1).grab(true, false).span(2, 1)
				.applyTo(maxBackupRestorePointField.getLabelControl(parent));
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).hint(150, -1).grab(false, false).span(2, 1)
				.applyTo(maxBackupRestorePointField.getTextControl(parent));

		addField(maxBackupRestorePointField);

		final DirectoryFieldEditor templateLocationControl = new DirectoryFieldEditor(
				"oscript.pref.templatefolder", Messages.pref_oscript_templateLocation, parent);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).hint(150, -1).grab(true, false).span(3, 1)
			.applyTo(templateLocationControl.getLabelControl(parent));
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).hint(150, -1).grab(true, false).span(2, 1)
			.applyTo(templateLocationControl.getTextControl(parent));
		// The tooltip goes on the label only; the text field and browse button get none.
		templateLocationControl.getLabelControl(parent).setToolTipText(Messages.pref_oscript_templateLocationTooltip);
		addField(templateLocationControl);

		addField(new BooleanFieldEditor("oscript.pref.fullbuildsupport", Messages.pref_oscript_copySupportFiles, parent));
		addField(new BooleanFieldEditor("oscript.pref.checker.weblingoescaping", Messages.pref_oscript_checkWebLingoEscapingLint, parent));
		// Each row pairs a shown label with the value stored, so the preference holds "workspace",
		// "server" or "both"; 3 lays the buttons out in three columns.
		addField(new RadioGroupFieldEditor("oscript.pref.xlate.source", Messages.pref_oscript_xlateSource, 3,
				new String[][] {
					{Messages.pref_oscript_xlateSource_workspace, "workspace"},
					{Messages.pref_oscript_xlateSource_server, "server"},
					{Messages.pref_oscript_xlateSource_both, "both"}
				}, parent));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		// Must run before the field editors load, or they would have no store to read.
		setPreferenceStore(OclipsePlugin.getDefault().getPreferenceStore());
		setDescription(Messages.preferences_OScriptWorkspace);
	}
}
