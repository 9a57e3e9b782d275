/*
 * Models one row of a string-externalization dialog, linking a span of editor text to an entry in
 * an xlate property file. A row built from a plain string looks up an existing property with the
 * same value, or else proposes a new key in a file named after the Ospace. A row built from a
 * bracketed reference splits the key and finds the file that holds it. The dialog reads and edits
 * the row by column through getValue and setValue, and entryOK checks that the row is complete.
 * updateDocument then writes the [group.key] reference into the text, and updatePropFile stores
 * the value in the chosen file.
 */
package com.weldero.oclipse.ui.dialogs;

import com.weldero.cside.util.XlateProperties;
import com.weldero.cside.util.XlatePropertyFileManager;
import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;
import com.weldero.oclipse.ui.editor.OScriptEditorMessages;

import java.util.List;

public class ExternalizeStringsCandidateXlate extends ExternalizeStringsCandidate {

	private ExternalizeStringsDialogXlate parentDialog;
	
	private XlateProperties file;
	
	/**
	 * Empty initial group and key mark a row built from a plain string, and wasInitiallyAnXlate
	 * tests only the group.
	 */
	private String initialGroup = "";
	private String group;
	
	private String initialKey = "";
	private String key;

	private String initialValue = "";
	private String value;
	
	
	public ExternalizeStringsCandidateXlate(AbstractOclipseTextEditor page, ExternalizeStringsCandidateString stringCandidate, String OspaceName) {
		super(page, stringCandidate.lineNumber, stringCandidate.offset, stringCandidate.length);
		
		this.value = (String) stringCandidate.getValue(Column.VALUE);
		initialValue = this.value;
		List<XlatePropertyFileManager.XlateSearchResult> searchResults = XlatePropertyFileManager.getInstance().searchXlateProperties(value, true, true);
		// The first search result supplies file, group and key. With no match, the group is empty
		// and the key is a suggested new one.
		if (searchResults.size() != 0) {
			XlatePropertyFileManager.XlateSearchResult toUse = searchResults.get(0);
			this.file = toUse.fProperties;
			this.group = toUse.fPropertyGroup;
			this.key = toUse.fPropertyKey;
		} else {
			// Null when no property file name starts with OspaceName plus an underscore, which
			// leaves a checked row failing entryOK.
			this.file = getDefaultPropertyFileName(OspaceName);
			this.group = "";
			this.key = XlatePropertyFileManager.getInstance().suggestNewXlateKey(value);
		}
		
		this.isChecked = true;
	}
	
	public ExternalizeStringsCandidateXlate(AbstractOclipseTextEditor page, int lineNumber, int offset, String text) {
		// text must be surrounded by square brackets
		super(page, lineNumber, offset, text.length());
		
		// Strips the surrounding brackets, so "[ui.ok]" gives "ui.ok". The result of splitKey is
		// indexed at 0 and 1 for group and key.
		String keyText = text.substring(1, text.length() - 1);
		String[] xlateParts = XlatePropertyFileManager.getInstance().splitKey(keyText);
		this.group = xlateParts[0];
		this.initialGroup = this.group;
		this.key = xlateParts[1];
		this.initialKey = this.key;
		
		this.value = "";
		
		// The first property file that holds the full key supplies file and value. If none holds
		// it, file stays null and value stays empty.
		for (XlateProperties thisProperty : XlatePropertyFileManager.getInstance().getXlateProperties()) {
			String xlateProperty = thisProperty.getProperty(keyText);
			if (xlateProperty != null) {
				this.file = thisProperty;
				this.value = xlateProperty;
				break;
			}
		}
	}

	private XlateProperties getDefaultPropertyFileName(String OspaceName) {
		for (XlateProperties thisXlate : XlatePropertyFileManager.getInstance().getXlateProperties()) {
			// Matches the prefix without regard to case, so OspaceName "Core" matches a file named
			// "core_en" but not one named "corex".
			if (thisXlate.getName().toLowerCase().startsWith(OspaceName.toLowerCase() + "_")) {
				return thisXlate;
			}
		}
		return null;
	}
	
	@Override
	public Object getValue(Column col) {
		if (col == Column.CHECK_BOX) {
			return Boolean.valueOf(isChecked);
		} else if (col == Column.FILE && file != null) {
			return file.getName();
		} else if (col == Column.GROUP) {
			return this.group;
		} else if (col == Column.KEY) {
			return this.key;
		} else if (col == Column.VALUE) {
			return this.value;
		} else if (col == Column.SEARCH) {
			return OScriptEditorMessages.Externalize_Search;
		} else {
			return "";
		}
	}

	
	@Override
	public void setValue(Column col, Object value) {
		// Null is replaced by an empty string before the column is chosen.
		if (value == null) {
			value = "";
		}
		
		if (col == Column.CHECK_BOX) {
			this.isChecked = ((Boolean) value).booleanValue();
		} else if (col == Column.FILE) {
			this.file = 
				XlatePropertyFileManager.getInstance().getPropertyByName(value.toString());
		} else if (col == Column.GROUP) {
			this.group = value.toString();
		} else if (col == Column.KEY) {
			this.key = value.toString();
		} else if (col == Column.VALUE) {
			this.value = value.toString();
		}
		
		// Notifies the dialog after every call, including for unmatched columns, but only once
		// setDialog has supplied one.
		if (this.parentDialog != null) {
			this.parentDialog.rowChanged();
		}
	}
	
	@Override
	public String getToolTip(Column col) {
		String toolTipBasedOnDocumentText = getToolTipBasedOnDocumentText(col);
		String toolTipBasedOnPropertyFile = getToolTipBasedOnPropertyFile(col);
		
		// Hints from the document text and from the property file are joined with a newline when
		// both apply, and null means no tooltip.
		String toReturn = null;
		if (toolTipBasedOnDocumentText != null) {
			toReturn = toolTipBasedOnDocumentText;
		}
		if (toolTipBasedOnPropertyFile != null) {
			if (toReturn == null) {
				toReturn = toolTipBasedOnPropertyFile;
			} else {
				toReturn = toReturn + "\n" + toolTipBasedOnPropertyFile;
			}
		}
		return toReturn;
	}
	
	private String getToolTipBasedOnDocumentText(Column col) {
		if (wasInitiallyAnXlate()) {
			// Group and key are trimmed before being compared with the original reference, so
			// added spaces alone do not trigger the hint.
			if ((col == Column.GROUP && !initialGroup.equals(this.group.trim()))
					|| (col == Column.KEY && !initialKey.equals(this.key.trim()))) {
				return String.format(OScriptEditorMessages.ExternalizeToolTip_XlateInDoc__0__1__, initialGroup, initialKey);
			}
		} else {
			if ((col == Column.VALUE && !initialValue.equals(value))) {
				return String.format(OScriptEditorMessages.ExternalizeToolTip_StringInDoc__0__,
						initialValue);
			}
		}
		return null;
	}
	
	private String getToolTipBasedOnPropertyFile(Column col) {
		if (this.file != null) {
			// The full key is group and key joined by a dot, so group "ui" and key "ok" look up
			// "ui.ok".
			String keyText = this.group.trim() + "." + this.key.trim();
			String existingValue = (String) file.get(keyText);
			if (col == Column.GROUP) {
				// The hint appears only when the trimmed group is not among the file's groups.
				for (String thisGroup : file.getSortedGroups()) {
					if (thisGroup.equals(this.group.trim())) {
						return null;
					}
				}
				return String.format(OScriptEditorMessages.ExternalizeToolTip_NoGroup__0__1__,
						this.group, file.getName());
			} else if (col == Column.KEY && existingValue == null) {
				return String.format(OScriptEditorMessages.ExternalizeToolTip_NoKey__0__1__, keyText, file.getName());
			} else if (col == Column.VALUE && (existingValue != null) && !existingValue.equals(this.value.trim())) {
				return String.format(OScriptEditorMessages.ExternalizeToolTip_Change__0__1__2__,
						keyText, file.getName(), existingValue);
			}
		} else {
			if (col == Column.FILE) {
				if (wasInitiallyAnXlate()) {
					return String.format(OScriptEditorMessages.ExternalizeToolTip_NoInitial__0__1__, this.initialGroup, this.initialKey);
				} else {
					return OScriptEditorMessages.ExternalizeToolTip_NoFile;
				}
			}
		}
		return null;
	}
	
	public boolean wasInitiallyAnXlate() {
		if (!this.initialGroup.equals("")) { return true; }
		else return false; 
	}
	
	public void setDialog(ExternalizeStringsDialogXlate dialog) {
		this.parentDialog = dialog;
	}

	public boolean entryOK() {
		// Unchecked rows always pass. Checked rows need a file, plus a group, key and value that
		// are non-blank after trimming.
		if (!this.isChecked) {
			return true;
		} else if ((file != null) && !this.group.trim().equals("")
				&& !this.key.trim().equals("") && !this.value.trim().equals("")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String updateDocument(String contents) {
		// The text is rewritten only when the row is checked and its trimmed group or key differs
		// from the initial reference. For example, offset 10 and length 7 would replace characters
		// 10 to 16 with "[ui.ok]".
		if (this.isChecked &&
			(!initialGroup.equals(this.group.trim()) || !initialKey.equals(this.key.trim()))) {
				String toReturn = contents.substring(0, this.offset);
				toReturn += "[" + group.trim() + "." + key.trim() + "]";
				toReturn += contents.substring(this.offset + this.length, contents.length());
				return toReturn;
		} else {
			return contents;
		}
	}
	
	public void updatePropFile() {
		if (this.isChecked) {
			// file is used without a null check, so this relies on entryOK having required a file
			// for checked rows.
			file.setProperty(this.group.trim() + "." + this.key.trim(), value.trim());
		}
	}
}
