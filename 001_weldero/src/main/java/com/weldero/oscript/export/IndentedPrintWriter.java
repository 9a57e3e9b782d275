package com.weldero.oscript.export;

import com.weldero.oclipse.ui.preferences.LineSeperator;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;

public class IndentedPrintWriter extends OScriptPrintWriter {

	public IndentedPrintWriter(Writer out)
	{
		super(out);

		// Use spaces instead of a tab when configured, default width 4
		IPreferencesService prefService = Platform.getPreferencesService();
		// Spaces replace the tab only when the new formatter is on and tabs are off. Both settings
		// default to "true".
		boolean useNewFormatter = "true".equals(prefService.getString(PREF_PREFIX, PREF_PREFIX+".pref.format.useNewFormatter", "true", null));
		if( useNewFormatter
				&&
				!"true".equals(prefService.getString(PREF_PREFIX, PREF_PREFIX+".pref.format.useTabs", "true", null)))
		{
			int spaceCount = prefService.getInt(PREF_PREFIX, PREF_PREFIX+".pref.format.tabWidth", 4, null);
			// A width of 4 gives "%4s", which pads "" to four spaces.
			String formatSyntax = String.format("%%%ds", spaceCount);
			TAB = String.format(formatSyntax, "");
		}
		// Indentation starts one level deep.
		indent = TAB;
	}

	public PrintWriter printf(String format, Object... args)
	{
		// Only the start of the format is indented; line breaks inside the arguments get no
		// indent.
		String indentedFormat = new StringBuilder(indent).append(format).toString();
		return super.printf(indentedFormat, args);
	}

	/**
	 * Prints the text indented; blank text is printed as an empty line.
	 */
	public void println(String text)
	{
		if(text.trim().equals(""))
		{
			println();
		}
		else
		{
			// With a width of 4, "\t\tx" becomes eight spaces then x.
			if( !"\t".equals(TAB) && text.startsWith("\t"))
			{
				// If the text starts with a tab literal, then replace those tabs with our configured number of spaces
				Matcher m = leadingTabs.matcher(text);
				if( m.find())
				{
					String leadingTabs = m.group();
					text = text.substring(leadingTabs.length());
					text = new StringBuilder(leadingTabs.replaceAll("\\t", TAB)).append(text).toString();
				}
			}
			super.printf("%s%s%s", indent, text, LineSeperator.INSTANCE.getPrefValue());
		}
	}

	public void indent()
	{
		indent = new StringBuilder(indent).append(TAB).toString();
	}

	public void outdent()
	{
		// Each outdent must match an earlier indent. One more than the starting level leaves "",
		// and another one throws.
		indent = indent.substring(TAB.length());
	}

	/**
	 * TAB holds the string value that we want text indented by
	 */
	private String TAB = "\t";
	private String indent; 

	private static final String PREF_PREFIX = "com.weldero.cside";
	private static Pattern leadingTabs = Pattern.compile("^[\\t]+");
}
