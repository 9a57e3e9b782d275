/*
 * Keeps the current line separator from the runtime preferences in one shared enum instance. It
 * refreshes the value whenever a preference on the runtime instance node changes.
 */
package com.weldero.oclipse.ui.preferences;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.InstanceScope;

public enum LineSeperator implements IEclipsePreferences.IPreferenceChangeListener {

	INSTANCE;
	
	private String LINE_SEPARATOR = null;
	
	private LineSeperator () {
		
		 LINE_SEPARATOR = getEclipseLineSeperatorValueFromPrefs();
		 IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(Platform.PI_RUNTIME);
		 prefs.addPreferenceChangeListener(this);
	}
	
	public String getPrefValue(){
		return LINE_SEPARATOR ;
	}
	private static String getEclipseLineSeperatorValueFromPrefs(){
		IPreferencesService prefService = Platform.getPreferencesService();

	// Looks up the runtime line.separator key across the default scopes and falls back to the JVM
	// separator when no scope sets it.
	return 	prefService.getString(
		Platform.PI_RUNTIME,
		"line.separator", // Specific Key in Eclipse Preferences
		System.lineSeparator(), // JVM node default
		null); // default scope lookup order
	
	}

	@Override
	public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent arg0) {
		 // Rereads the value on a change to any key on that node, not only line.separator.
		 LINE_SEPARATOR = getEclipseLineSeperatorValueFromPrefs();
		
	}
}
