/*
 * Edits the OScript auto-edit switches held in the plugin preference store: one master check box
 * plus seven option boxes in two groups. createContents builds the widgets, seeds each one from
 * the store, and greys out the options when the master is off. OK and Apply copy every box back to
 * the store under the same keys that seed them. Restore Defaults only changes the widgets until
 * one of those runs. Each key string is written out in three places, so a renamed key must change
 * in all of them.
 */
package com.weldero.oclipse.ui.preferences;

import com.weldero.oclipse.OclipsePlugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 Preference page for OScript autoedit settings.
 */
public class AutoEditStrategiesPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
	/**
	 * The master switch; its state enables or disables the other seven boxes.
	 */
	private Button enable;
	private Button closeComments;
	private Button closeParentheses;
	private Button closeQuotes;
	private Button closeStmts;
	private Button indentComment;
	private Button indentCode;
	private Button splitStrings;

	/**
	 * Binds the page to the plugin's store; when the plugin returns none, no store is set here and
	 * later reads go to whatever getPreferenceStore returns.
	 */
	public void init(IWorkbench workbench)
	{
		IPreferenceStore store = OclipsePlugin.getDefault().getPreferenceStore();
		if(store != null)
		{
			setPreferenceStore(store);
		}
	}

	@Override
	protected Control createContents(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		
		// The order matters: enableDisableCheckBoxes below reads every button, and the buttons
		// only exist after these three calls.
		createAutoEditChoice(composite);
		createAutoCloseGroup(composite);
		createIndentGroup(composite);
		
		enableDisableCheckBoxes();

		Dialog.applyDialogFont(composite);

		return composite;
	}

	/**
	 * Only greys or enables the boxes; their checked state stays, so a disabled box can still be
	 * saved as checked.
	 */
	private void enableDisableCheckBoxes()
	{
		boolean isEnabled = enable.getSelection();
		closeComments.setEnabled(isEnabled);
		closeParentheses.setEnabled(isEnabled);
		closeQuotes.setEnabled(isEnabled);
		closeStmts.setEnabled(isEnabled);
		indentCode.setEnabled(isEnabled);
		indentComment.setEnabled(isEnabled);
		splitStrings.setEnabled(isEnabled);
	}

	/**
	 * Sets every option box to one value; used when the master switch is toggled.
	 */
	private void selectAll(boolean check)
	{
		closeComments.setSelection(check);
		closeParentheses.setSelection(check);
		closeQuotes.setSelection(check);
		closeStmts.setSelection(check);
		indentCode.setSelection(check);
		indentComment.setSelection(check);
		splitStrings.setSelection(check);
	}

	private void createAutoEditChoice(Composite parent)
	{
		enable = new Button(parent, SWT.CHECK);
		enable.setText(Messages.pref_autoEdit_enable);
		
		// Seeded from the stored value; getBoolean gives false for a key with no value or default
		// set.
		enable.setSelection(getPreferenceStore().getBoolean(
			"com.weldero.cside.pref.autoedit.enable"));
		enable.addSelectionListener(new SelectionListener()
		{
			
			// Toggling the master box also checks or clears every option. Turning it off and on
			// again therefore ends with all seven checked, whatever they were before.
			public void widgetSelected(SelectionEvent e)
			{
				enableDisableCheckBoxes();
				selectAll(enable.getSelection());
			}

			
			public void widgetDefaultSelected(SelectionEvent e) {
				//Do nothing
				
			}
			
		});
		
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).span(2, 1).hint(150,30).applyTo(enable);
	}
	
	private void createAutoCloseGroup(Composite parent)
	{
		Group closeGrp = new Group(parent, SWT.DEFAULT);
		closeGrp.setText(Messages.pref_autoEdit_closeGroup);
		
		// A vertical RowLayout stacks the boxes one per row in the order created, so closeStmts is
		// shown first.
		closeGrp.setLayout(new RowLayout(SWT.VERTICAL));
		
		closeStmts = new Button(closeGrp, SWT.CHECK);
		closeStmts.setText(Messages.pref_autoEdit_closeStmts);
		// Each option row is fixed at 20 pixels high, with the default width.
		closeStmts.setLayoutData(new RowData(SWT.DEFAULT, 20));
		closeStmts.setSelection(getPreferenceStore().getBoolean(
			"com.weldero.cside.pref.autoedit.closestmts"));

		closeParentheses = new Button(closeGrp, SWT.CHECK);
		closeParentheses.setText(Messages.pref_autoEdit_closeParen);
		closeParentheses.setLayoutData(new RowData(SWT.DEFAULT, 20));
		closeParentheses.setSelection(getPreferenceStore().getBoolean(
			"com.weldero.cside.pref.autoedit.closeparentheses"));

		closeComments = new Button(closeGrp, SWT.CHECK);
		closeComments.setText(Messages.pref_autoEdit_closeComments);
		closeComments.setLayoutData(new RowData(SWT.DEFAULT, 20));
		closeComments.setSelection(getPreferenceStore().getBoolean(
			"com.weldero.cside.pref.autoedit.closecomments"));

		closeQuotes = new Button(closeGrp, SWT.CHECK);
		closeQuotes.setText(Messages.pref_autoEdit_closeQuotes);
		closeQuotes.setLayoutData(new RowData(SWT.DEFAULT, 20));
		closeQuotes.setSelection(getPreferenceStore().getBoolean(
			"com.weldero.cside.pref.autoedit.closequotes"));
		
		splitStrings = new Button(closeGrp, SWT.CHECK);
		splitStrings.setText(Messages.pref_autoEdit_splitStrings);
		splitStrings.setLayoutData(new RowData(SWT.DEFAULT, 20));
		splitStrings.setSelection(getPreferenceStore().getBoolean(
			"com.weldero.cside.pref.autoedit.splitstrings"));

		// Fills the width of the page and stays at the top of its cell without stretching in
		// height.
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).span(2, 1).applyTo(closeGrp);
	}

	private void createIndentGroup(Composite parent)
	{
		Group indentGrp = new Group(parent, SWT.DEFAULT);
		indentGrp.setText(Messages.pref_autoEdit_indentGroup);
		
		indentGrp.setLayout(new RowLayout(SWT.VERTICAL));
		
		indentCode = new Button(indentGrp, SWT.CHECK);
		indentCode.setText(Messages.pref_autoEdit_indentCode);
		indentCode.setLayoutData(new RowData(SWT.DEFAULT, 20));
		indentCode.setSelection(getPreferenceStore().getBoolean(
			"com.weldero.cside.pref.autoedit.indent"));

		indentComment = new Button(indentGrp, SWT.CHECK);
		indentComment.setText(Messages.pref_autoEdit_indentComments);
		indentComment.setLayoutData(new RowData(SWT.DEFAULT, 20));
		indentComment.setSelection(getPreferenceStore().getBoolean(
			"com.weldero.cside.pref.autoedit.commentindent"));

		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).span(2, 1).applyTo(indentGrp);
	}

	@Override
	protected void performApply()
	{
    	// Writes the boxes to the store, then lets the base class finish Apply; the result of the
    	// save is ignored here.
    	savePreferences();
		
		super.performApply();
	}
	
	@Override
	public boolean performOk()
	{
		// A false result, which happens when there is no store, tells the dialog that OK was not
		// accepted.
		return savePreferences();
	}
	
	@Override
	protected void performDefaults()
	{
		// Only the widgets change here; the store is written when Apply or OK follows.
		loadDefaultPreferences();
		super.performDefaults();
	}
	
	/**
	 * Writes all eight boxes to the store and returns true, or returns false without writing
	 * anything when there is no store.
	 */
	private boolean savePreferences()
	{
		IPreferenceStore store = getPreferenceStore();
		
		if (store != null)
		{
			store.setValue("com.weldero.cside.pref.autoedit.closecomments", closeComments.getSelection());
			store.setValue("com.weldero.cside.pref.autoedit.closeparentheses", closeParentheses.getSelection());
			store.setValue("com.weldero.cside.pref.autoedit.closequotes", closeQuotes.getSelection());
			store.setValue("com.weldero.cside.pref.autoedit.closestmts", closeStmts.getSelection());
			store.setValue("com.weldero.cside.pref.autoedit.commentindent", indentComment.getSelection());
			store.setValue("com.weldero.cside.pref.autoedit.enable", enable.getSelection());
			store.setValue("com.weldero.cside.pref.autoedit.indent", indentCode.getSelection());
			store.setValue("com.weldero.cside.pref.autoedit.splitstrings", splitStrings.getSelection());
			
			return true;
		}
		
		return false;
	}
	
	private void loadDefaultPreferences()
	{
		IPreferenceStore store = getPreferenceStore();
		
		if (store != null)
		{
			closeComments.setSelection(store.getDefaultBoolean("com.weldero.cside.pref.autoedit.closecomments"));
			closeParentheses.setSelection(store.getDefaultBoolean("com.weldero.cside.pref.autoedit.closeparentheses"));
			closeQuotes.setSelection(store.getDefaultBoolean("com.weldero.cside.pref.autoedit.closequotes"));
			closeStmts.setSelection(store.getDefaultBoolean("com.weldero.cside.pref.autoedit.closestmts"));
			indentCode.setSelection(store.getDefaultBoolean("com.weldero.cside.pref.autoedit.indent"));
			indentComment.setSelection(store.getDefaultBoolean("com.weldero.cside.pref.autoedit.commentindent"));
			splitStrings.setSelection(store.getDefaultBoolean("com.weldero.cside.pref.autoedit.splitstrings"));
			// The master box is set last, and enableDisableCheckBoxes then greys the options
			// according to its default. selectAll is not called, so each option keeps its own
			// default rather than following the master.
			enable.setSelection(store.getDefaultBoolean("com.weldero.cside.pref.autoedit.enable"));
			enableDisableCheckBoxes();
		}
	}
}
