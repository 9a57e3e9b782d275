/*
 * Field-editor page for the console and file log levels and the log file size limit. The editors
 * write to the plugin preference store on OK. performOk then reads the stored values back and
 * pushes them into HLogger, so the running logger uses them.
 */
package com.weldero.oclipse.ui.preferences;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.IHLogger;
import com.weldero.oclipse.OclipsePlugin;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class OScriptLoggingPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	public OScriptLoggingPreferencePage()
	{
		super(FieldEditorPreferencePage.GRID);
	}

	@Override
	public void init(IWorkbench workbench)
	{
		setPreferenceStore(OclipsePlugin.getDefault().getPreferenceStore());
		setDescription(Messages.preferences_Logging);
	}

	@Override
	protected void createFieldEditors()
	{
		Composite composite = getFieldEditorParent();
		
		String[][] logValues = PreferenceInitializer.getLogLevels();
		// logValues comes from PreferenceInitializer and, as ComboFieldEditor requires, holds
		// label and value pairs; the stored value is the one valueOf parses later.
		addField(new ComboFieldEditor(
			"cside.pref.loglevel.console", 
			Messages.pref_logging_consoleLogLevel, logValues, composite));
		addField(new ComboFieldEditor(
			"cside.pref.loglevel.file",
			Messages.pref_logging_fileLogLevel, logValues, composite));

		IntegerFieldEditor maxLogFileSize = new IntegerFieldEditor(
			"cside.pref.loglevel.maxsize",
			Messages.pref_logging_maxLogSize, composite, 4);
		
		// Values outside 1 to 2048 mark the page invalid; the editor also accepts at most 4
		// characters.
		maxLogFileSize.setValidRange(1, 2048);
		addField(maxLogFileSize);
	}

	@Override
	public boolean performOk()
	{
		boolean result = super.performOk();
		
		String level = OclipsePlugin.getDefault().getPreferenceStore().getString(
			"cside.pref.loglevel.console");
		if (level != null)
		{
			// valueOf throws if the stored string is not a LogLevel name. Because of &&, once
			// result is false the later level setter is skipped.
			result = result && HLogger.setConsoleLogLevel(IHLogger.LogLevel.valueOf(level));
		}

		level = OclipsePlugin.getDefault().getPreferenceStore().getString(
			"cside.pref.loglevel.file");
		if (level != null)
		{
			result = result && HLogger.setFileLogLevel(IHLogger.LogLevel.valueOf(level));
		}
		
		long logsize = OclipsePlugin.getDefault().getPreferenceStore().getInt(
			"cside.pref.loglevel.maxsize");
		HLogger.setFileLimit(logsize);

		return result;
	}

}
