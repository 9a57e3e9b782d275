/*
 * Base for one row of an externalize-strings table, tied to a text span in an editor document.
 * Subclasses answer per-column get, set and tooltip calls by Column, and apply their change to the
 * document text in updateDocument.
 */
package com.weldero.oclipse.ui.dialogs;

import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;

public abstract class ExternalizeStringsCandidate {
	/**
	 * Identifies the table column that a get, set or tooltip call refers to.
	 */
	public enum Column {
		LINE_NUMBER, CHECK_BOX, FILE, GROUP, KEY, VALUE, SEARCH
	}
	
	protected AbstractOclipseTextEditor parentPage;
	protected boolean isChecked;
	protected int lineNumber;
	/**
	 * Start and length of the candidate's text span within the document contents given to
	 * updateDocument.
	 */
	protected int offset;
	protected int length;
	
	protected ExternalizeStringsCandidate(final AbstractOclipseTextEditor _parentPage, final int _lineNumber, final int _offset, final int _length) {
		parentPage = _parentPage;
		lineNumber = _lineNumber;
		offset = _offset;
		length = _length;
	}
	
	/**
	 * Leaves every field at its default, including isChecked false and parentPage null.
	 */
	protected ExternalizeStringsCandidate() {
		// do nothing...we just need to allow our child classes to instantiate us
	}
	
	public boolean isChecked() {
		return isChecked;
	}
	
	public abstract Object getValue(final Column col);
	public abstract void setValue(final Column col, final Object newVal);
	public abstract String getToolTip(final Column col);
	/**
	 * Returns the document text with this candidate's change applied.
	 */
	public abstract String updateDocument(final String doc);
}
