package com.weldero.oclipse.ui.preferences;

import com.weldero.oclipse.OclipsePlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for the OScript editors: occurrence marking, folding and the check for strings
 * that are not externalized. Open editors follow a change at once, through their listeners on the
 * plugin's preferences.
 */
public class OScriptEditorPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public OScriptEditorPreferencePage() {
		super(FieldEditorPreferencePage.GRID);
	}

	@Override
	protected void createFieldEditors() {
		Composite parent = getFieldEditorParent();
		addField(new BooleanFieldEditor("oscript.pref.markoccurrences", Messages.pref_editor_markOccurrences, parent));
		addField(new BooleanFieldEditor("oscript.pref.codefolding", Messages.pref_editor_enableFolding, parent));
		addField(new BooleanFieldEditor("oscript.pref.xlate.checkNonNlsStrings", Messages.pref_oscript_checkNonNlsStrings, parent));
	}

	public void init(IWorkbench workbench) {
		setPreferenceStore(OclipsePlugin.getDefault().getPreferenceStore());
		setDescription(Messages.preferences_EditorDescription);
	}
}
