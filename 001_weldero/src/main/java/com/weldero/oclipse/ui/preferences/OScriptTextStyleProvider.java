package com.weldero.oclipse.ui.preferences;

import com.weldero.oclipse.OclipsePlugin;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.css.swt.internal.theme.ThemeEngine;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.FrameworkUtil;

/**
 * This class provides editor styling information for the OScript text editor. It reads the style and color values
 * for each of the known content types from the plugin's preference store.
 */
public class OScriptTextStyleProvider {

	private static final String KEY_THEME_ID = "themeid";
	public static final String THEME_ID_DARK = "org.eclipse.e4.ui.css.theme.e4_dark";
	
	/**
	 * This is read once, when the single instance is created. Every caller of getInstance
	 * therefore reads the same store.
	 */
	private IPreferenceStore preferences = OclipsePlugin.getDefault().getPreferenceStore();
	private static OScriptTextStyleProvider instance;

	/**
	 * Get the Singleton instance
	 * 
	 * @return The singleton will never be null
	 */
	public static OScriptTextStyleProvider getInstance() {
		// The instance is created on the first call, and every later call returns that same
		// object.
		if (instance == null) {
			instance = new OScriptTextStyleProvider();
		}

		instance.preferences.needsSaving();
		return instance;
	}

	/**
	 * @return True if the current workbench theme is a dark one, e.g. { @code THEME_ID_DARK }
	 */
	public boolean isDarkTheme() {
		// The theme id is read from the instance-scope preferences of the bundle that holds
		// ThemeEngine. If no theme was ever stored, the lookup gives null and the result is false.
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(FrameworkUtil.getBundle(ThemeEngine.class).getSymbolicName());
		String themeID = prefs.get(KEY_THEME_ID, null);
		return THEME_ID_DARK.equals(themeID);
	}
	
	/**
	 * Return the SWT FontData Style for the given token content type
	 * 
	 * @param contentType
	 * @return The SWT Style constant (e.g. SWT.NORMAL)
	 */
	public int getTextStyle(String contentType) {
		// contentType must not be null. Types and builtins share one key, so they always get the
		// same style. A key with no stored value makes getInt return 0, which is SWT.NORMAL, the
		// same as an unknown content type.
		if (contentType.equals("__oscript_singleline_comment")) {
			return preferences.getInt("com.weldero.cside.preferences.editor.syntax.style.singlelinecomment");
		}

		if (contentType.equals("__oscript_multiline_comment")) {
			return preferences.getInt("com.weldero.cside.preferences.editor.syntax.style.multilinecomment");
		}

		if (contentType.equals("__oscript_documentation_comment")) {
			return preferences.getInt("com.weldero.cside.preferences.editor.syntax.style.doccomment");
		}

		if (contentType.equals("__oscript_preprocessor")) {
			return preferences.getInt("com.weldero.cside.preferences.editor.syntax.style.preprocessor");
		}
		
		if (contentType.equals("__oscript_single_quote_string")) {
			return preferences.getInt("com.weldero.cside.preferences.editor.syntax.style.singlequotestring");
		}
		
		if (contentType.equals("__oscript_double_quote_string")) {
			return preferences.getInt("com.weldero.cside.preferences.editor.syntax.style.doublequotestring");
		}
		
		if (contentType.equals("__oscript_long_string")) {
			return preferences.getInt("com.weldero.cside.preferences.editor.syntax.style.longstring");
		}

		if (contentType.equals("__cside_oscript_keyword")) {
			return preferences.getInt("com.weldero.cside.preferences.editor.syntax.style.keyword");
		}
		
		if (contentType.equals("__cside_oscript_type")) {
			return preferences.getInt("com.weldero.cside.preferences.editor.syntax.style.builtinOrType");
		}
		
		if (contentType.equals("__cside_oscript_builtin")) {
			return preferences.getInt("com.weldero.cside.preferences.editor.syntax.style.builtinOrType");
		}
		
		if (contentType.equals("__oscript_hash_quoted_name")) {
			return preferences.getInt("com.weldero.cside.preferences.editor.syntax.style.hashquotedname");
		}
		
		if (contentType.equals("__cside_oscript_xlate")) {
			return preferences.getInt("com.weldero.cside.preferences.editor.syntax.style.xlate");
		}

		// Not interesting
		return SWT.NORMAL;
	}

	/**
	 * Return the SWT Color for the given token content type
	 * 
	 * @param contentType
	 * @return The SWT Color (0,0,0 if there was no color available)
	 */
	public Color getColor(String contentType) {
		// Every call returns a new Color instance, and so does the fall-back. As with
		// getTextStyle, types and builtins share one key and so get the same color.
		if (contentType.equals("__oscript_singleline_comment")) {
			return createColor(preferences.getString("com.weldero.cside.preferences.editor.syntax.color.singlelinecomment"));
		}

		if (contentType.equals("__oscript_multiline_comment")) {
			return createColor(preferences.getString("com.weldero.cside.preferences.editor.syntax.color.multilinecomment"));
		}

		if (contentType.equals("__oscript_documentation_comment")) {
			return createColor(preferences.getString("com.weldero.cside.preferences.editor.syntax.color.doccomment"));
		}

		if (contentType.equals("__oscript_preprocessor")) {
			return createColor(preferences.getString("com.weldero.cside.preferences.editor.syntax.color.preprocessor"));
		}
		
		if (contentType.equals("__oscript_single_quote_string")) {
			return createColor(preferences.getString("com.weldero.cside.preferences.editor.syntax.color.singlequotestring"));
		}
		
		if (contentType.equals("__oscript_double_quote_string")) {
			return createColor(preferences.getString("com.weldero.cside.preferences.editor.syntax.color.doublequotestring"));
		}
		
		if (contentType.equals("__oscript_long_string")) {
			return createColor(preferences.getString("com.weldero.cside.preferences.editor.syntax.color.longstring"));
		}

		if (contentType.equals("__cside_oscript_keyword")) {
			return createColor(preferences.getString("com.weldero.cside.preferences.editor.syntax.color.keyword"));
		}

		if (contentType.equals("__cside_oscript_type")) {
			return createColor(preferences.getString("com.weldero.cside.preferences.editor.syntax.color.builtinOrType"));
		}

		if (contentType.equals("__cside_oscript_builtin")) {
			return createColor(preferences.getString("com.weldero.cside.preferences.editor.syntax.color.builtinOrType"));
		}
		
		if (contentType.equals("__oscript_hash_quoted_name")) {
			return createColor(preferences.getString("com.weldero.cside.preferences.editor.syntax.color.hashquotedname"));
		}
		
		if (contentType.equals("__cside_oscript_xlate")) {
			return createColor(preferences.getString("com.weldero.cside.preferences.editor.syntax.color.xlate"));
		}
		
		// Fall-Back: Black
		return new Color(Display.getDefault(), 0, 0, 0);
	}

	/**
	 * Create a Color for given color as comma separated red,green,blue String representation
	 * 
	 * @param sRGB
	 *            RGB color as String (comma separated)
	 * @return A new Color object for the given values
	 */
	private Color createColor(String sRGB) {
		// This expects "r,g,b" in decimal. For example, "128,0,255" gives red 128, green 0 and
		// blue 255. Spaces around the numbers make Integer.valueOf throw, which is logged and
		// gives black. Any number of parts other than three gives black without a log entry.
		String[] rgb = sRGB.split(",");
		if (rgb.length == 3) {
			try {
				// Parts outside 0..255 are not caught here. The Color constructor rejects them
				// with an IllegalArgumentException.
				return new Color(Display.getDefault(), Integer.valueOf(rgb[0]), Integer.valueOf(rgb[1]), Integer.valueOf(rgb[2]));
			} catch (NumberFormatException e) {
				OclipsePlugin.logError(String.format("Cannot read color definition '%s': %s", sRGB, e.getMessage()), e);
			}
		}
		// Fall-Back: black
		return new Color(Display.getDefault(), 0, 0, 0);
	}
}
