/*
 * Adds Xlate-specific columns to the externalize-strings dialog: file and group dropdowns, key and
 * value text fields, and a search button, with an option to show rows that were already Xlates.
 * Every candidate row is cast to ExternalizeStringsCandidateXlate and given a reference to this
 * dialog, so rowChanged can enable the Xlate (OK) button only while every row passes entryOK. File
 * names are loaded once when the dialog area is built, while group lists are cached per file name
 * in groups the first time a row's group combo opens. The search button runs FindXlateDialog and
 * copies the chosen file, group, key and value into the row.
 */
package com.weldero.oclipse.ui.dialogs;

import com.weldero.cside.util.XlateProperties;
import com.weldero.cside.util.XlatePropertyFileManager;
import com.weldero.oclipse.ui.editor.OScriptEditorMessages;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class ExternalizeStringsDialogXlate extends ExternalizeStringsDialog {

	private Button xlateButton;
	/**
	 * Cache from file name to the group names shown in that file's group combo. Index 0 is the
	 * blank "no group" entry. When a typed group is added, the array is re-sorted, and "" still
	 * sorts first, so the blank stays at index 0.
	 */
	Map<String,String[]> groups = new HashMap<String, String[]>();
	/**
	 * Filled in createDialogArea in the manager's list order. The file combo's index i always
	 * means propFileNames[i], so the editors depend on that method having run.
	 */
	String[] propFileNames;
	
	
	/**
	 * Every candidate must be an ExternalizeStringsCandidateXlate, or the cast in the loop below
	 * throws ClassCastException.
	 */
	public ExternalizeStringsDialogXlate(Shell parentShell,
			List<ExternalizeStringsCandidate> _candidates) {
		super(parentShell, _candidates);
		
		// position of the value column in this dialog
		valueColumn = 5;
		
		// Set the dialog
		for (ExternalizeStringsCandidate thisRow : candidates)
		{
			((ExternalizeStringsCandidateXlate) thisRow).setDialog(this);
		}
		
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		// Use the parent's creation method, then add the columns specific to Xlate.
		
		Composite toReturn = (Composite) super.createDialogArea(parent);
		// A single-column grid stacks the table panel, the select/unselect panel, the checkbox
		// strip and the preferences link vertically.
		toReturn.setLayout(new GridLayout(1, false));
		toReturn.setLayoutData(new GridData
				(SWT.FILL, SWT.FILL, true, true));
		
		// The filter and the five columns below are all added to table after this call.
		createTablePanel(toReturn);
		
		// Set up the comboboxes' choices
		List<XlateProperties> propFileList = 
			XlatePropertyFileManager.getInstance().getXlateProperties();
		
		// Sized from the list so that each combo index lines up with one property file.
		propFileNames = new String[propFileList.size()];
		int index = 0;
		for (XlateProperties value : propFileList)
		{
			// Only the file name is needed in this list.
			propFileNames[index] = value.getName();
			index++;
		}
		
		// hide rows that were already Xlates unless they are to be included
		table.addFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				// includeXlate is read on every refresh. For example, with the box unchecked, a
				// row whose wasInitiallyAnXlate is true returns false and is hidden.
				if (!includeXlate && ((ExternalizeStringsCandidateXlate) element).wasInitiallyAnXlate())
				{
					return false;
				}
				
				return true;
			}
		});
		
		// File dropdown
		TableViewerColumn viewerColumn = new TableViewerColumn(table, SWT.NONE);
		viewerColumn.getColumn().setText(OScriptEditorMessages.Externalize_File);         
		viewerColumn.getColumn().setWidth(175);   
		viewerColumn.setLabelProvider(new 
				DropDownLabelProvider(ExternalizeStringsCandidate.Column.FILE));      
		viewerColumn.setEditingSupport(new FileComboEditor(table, 
				ExternalizeStringsCandidate.Column.FILE));
		
		// Group dropdown
		viewerColumn = new TableViewerColumn(table, SWT.NONE);
		viewerColumn.getColumn().setText(OScriptEditorMessages.Externalize_Group);         
		viewerColumn.getColumn().setWidth(100);   
		viewerColumn.setLabelProvider(new 
				DropDownLabelProvider(ExternalizeStringsCandidate.Column.GROUP));      
		viewerColumn.setEditingSupport(new GroupComboEditor(table, 
				ExternalizeStringsCandidate.Column.GROUP));
		
		viewerColumn = new TableViewerColumn(table, SWT.NONE);
		viewerColumn.getColumn().setText(OScriptEditorMessages.Externalize_Key);         
		viewerColumn.getColumn().setWidth(100);   
		viewerColumn.setLabelProvider(new 
				TextFieldLabelProvider(ExternalizeStringsCandidate.Column.KEY));      
		viewerColumn.setEditingSupport(new TextFieldEditor(table, 
				ExternalizeStringsCandidate.Column.KEY));
		
		viewerColumn = new TableViewerColumn(table, SWT.NONE);
		viewerColumn.getColumn().setText(OScriptEditorMessages.Externalize_Value);         
		viewerColumn.getColumn().setWidth(350);   
		viewerColumn.setLabelProvider(new 
				TextFieldLabelProvider(ExternalizeStringsCandidate.Column.VALUE));      
		viewerColumn.setEditingSupport(new TextFieldEditor(table, 
				ExternalizeStringsCandidate.Column.VALUE));
		
		viewerColumn = new TableViewerColumn(table, SWT.NONE);
		viewerColumn.getColumn().setText(OScriptEditorMessages.Externalize_Search);         
		viewerColumn.getColumn().setWidth(24);   
		viewerColumn.setLabelProvider(new 
				SearchButtonLabelProvider());

		// editing support for the button
		viewerColumn.setEditingSupport(new SearchButtonEditor(table, 
				ExternalizeStringsCandidate.Column.VALUE));
		// Re-runs the filter and label providers so the new columns and the hidden rows take
		// effect at once.
		table.refresh();
		
		createSelectUnselectAllPanel(toReturn);
		
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.horizontalSpan = 1;
		Composite checkBoxArea = new Composite(toReturn, SWT.NONE);
		checkBoxArea.setLayout(new FormLayout());
		checkBoxArea.setLayoutData(gridData);
		
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, 5);
		formData.bottom = new FormAttachment(100, -5);
		// Checking or unchecking this box copies its state into includeXlate and refreshes the
		// table, so the filter above is evaluated again.
		final Button includeXlateButton = new Button(checkBoxArea, SWT.CHECK);
		includeXlateButton.setText(OScriptEditorMessages.Externalize_Include);
		includeXlateButton.setLayoutData(formData);
		includeXlateButton.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				includeXlate = includeXlateButton.getSelection();
				table.refresh();
			}
			
		});
		
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		Link changeXlateLocationPref = new Link(toReturn, SWT.NONE);
		changeXlateLocationPref.setLayoutData(gridData);
		changeXlateLocationPref.setText(OScriptEditorMessages.Xlate_nameExplanation
				+" "+OScriptEditorMessages.Xlate_linkToPreferences);
		
		changeXlateLocationPref.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetDefaultSelected(SelectionEvent e) 
			{
			}

			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				// convenient interface for opening the preferences
				String PREF_PAGE_ID = "com.weldero.oclipse.ui.preferences.OScriptPreferencePage";
				
				// The array passed as the displayed-page list holds only this page's ID, so the
				// preference dialog shows just that page.
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				PreferenceDialog dialog = 
					PreferencesUtil.createPreferenceDialogOn(shell, PREF_PAGE_ID, 
							new String[]{PREF_PAGE_ID}, null);
				
				dialog.open();
			}
			
		});
		
		return toReturn;
	}

	/**
	 * Overriding this method, in order to use the "Xlate" button instead of the "Ok" button.
	 * Also, to enable or disable the button based on whether or not the rows are properly filled in.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) 
	{
		// The Xlate button reuses OK_ID, so pressing it follows the dialog's normal OK path.
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		// xlateButton must be assigned before the rowChanged call below, because that method
		// dereferences it.
		xlateButton = createButton(parent, IDialogConstants.OK_ID, 
				OScriptEditorMessages.Externalize_Xlate,
				true);
		
		// Make sure that we start with the Xlate button in the appropriate state
		rowChanged();
	}

	/**
	 * Each row holds this dialog through setDialog, which lets a row report edits here. The loop
	 * stops at the first row whose entryOK is false. With no candidates, allRowsOK stays true and
	 * the button is enabled.
	 */
	public void rowChanged()
	{
		boolean allRowsOK = true;
		for (ExternalizeStringsCandidate thisRow : candidates)
		{
			if (!((ExternalizeStringsCandidateXlate) thisRow).entryOK())
			{
				allRowsOK = false;
				break;
			}
		}
		xlateButton.setEnabled(allRowsOK);
	}

	protected class FileComboEditor extends ExternalizeStringsEditor
	{
		/**
		 * Only the most recent combo editor is kept. The previous one is disposed whenever a new
		 * one is built.
		 */
		private ComboBoxCellEditor cellEditor;
		public FileComboEditor(TableViewer viewer, ExternalizeStringsCandidate.Column _column) {
			super(viewer, _column);
		}

		/**
		 * value is an index into propFileNames, taken from the read-only combo.
		 */
		@Override
		protected void setValue(Object element, Object value) {
			
			((ExternalizeStringsCandidateXlate) element).setValue(
					ExternalizeStringsCandidate.Column.FILE,
					propFileNames[(Integer) value]);
			
			getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			// Maps the row's file name to its combo index. With names {"a","b"}, a row holding "b"
			// yields 1, and an unknown name falls through to 0, the first file.
			Object item = 
				((ExternalizeStringsCandidateXlate) element).getValue(
						ExternalizeStringsCandidate.Column.FILE);
			
			for (int i = 0; i != propFileNames.length; i++)
			{
				if (propFileNames[i].equals(item))
				{
					return i;
				}
			}
			
			return 0;
		}

		/**
		 * A new combo is built on every activation, so it always reflects the current
		 * propFileNames.
		 */
		protected CellEditor getCellEditor(Object element) {
			if (cellEditor != null)
			{
				cellEditor.dispose();
			}
			final ComboBoxCellEditor toReturn
				= new ComboBoxCellEditor(table.getTable(), propFileNames, SWT.READ_ONLY);
			cellEditor = toReturn;
			toReturn.setActivationStyle(ComboBoxCellEditor.DROP_DOWN_ON_MOUSE_ACTIVATION);
			final CCombo combo = (CCombo) toReturn.getControl();
			// Writes the choice to the row as soon as an item is picked, without waiting for the
			// editor to apply its value.
			combo.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event e)
				{
					setValue(element, combo.getSelectionIndex());
				}
			});
			return toReturn;
		}
		
	}
	
	protected class GroupComboEditor extends ExternalizeStringsEditor
	{
		ComboBoxCellEditor cellEditor;
		public GroupComboEditor(TableViewer viewer, ExternalizeStringsCandidate.Column _column) {
			super(viewer, _column);
		}

		@Override
		protected void setValue(Object element, Object value) {
			// groups must already hold an entry for this file name. getCellEditor creates that
			// entry before the combo can report a selection.
			String fileName = ((ExternalizeStringsCandidateXlate) element).getValue(
					ExternalizeStringsCandidate.Column.FILE).toString();
			String[] groupNames = groups.get(fileName);
			int index = (Integer) value;
			String newValue = "";
			// An index of -1 means the text typed into the editable combo matches no item. That
			// text becomes a new group, for example {"", "B"} plus "A" gives {"", "A", "B"}.
			if (index == -1)
			{
				CCombo combo = (CCombo) cellEditor.getControl();
				newValue = combo.getText();
				String[] newGroupNames = new String[groupNames.length + 1];
				System.arraycopy(groupNames, 0, newGroupNames, 0, groupNames.length);
				newGroupNames[groupNames.length] = newValue;
				Arrays.sort(newGroupNames);
				groups.put(fileName, newGroupNames);
			}
			else
			{
				newValue = groupNames[index];
			}
			((ExternalizeStringsCandidateXlate) element).setValue(ExternalizeStringsCandidate.Column.GROUP,
					newValue);
			getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			// A group missing from the cached list maps to 0, which is the blank entry when
			// getCellEditor built the list.
			String fileName = ((ExternalizeStringsCandidateXlate) element).getValue(
					ExternalizeStringsCandidate.Column.FILE).toString();
			String[] groupNames = groups.get(fileName);
			
			Object item = ((ExternalizeStringsCandidateXlate) element).getValue(
					ExternalizeStringsCandidate.Column.GROUP);
			
			for (int i = 0; i != groupNames.length; i++)
			{
				if (groupNames[i].equals(item))
				{
					return i;
				}
			}
			
			return 0;
		}

		protected CellEditor getCellEditor(Object element) {
			String fileName = ((ExternalizeStringsCandidateXlate) element).getValue(
					ExternalizeStringsCandidate.Column.FILE).toString();
			XlateProperties file = 
				XlatePropertyFileManager.getInstance().getPropertyByName(fileName);
			
			// The first use for a file copies its sorted groups in after a blank slot. The result
			// is cached, so later edits for that file reuse the same list, including any groups
			// typed in.
			String[] groupNames = groups.get(fileName);
			if (groupNames == null)
			{
				String[] groupNamesWithoutBlank = file.getSortedGroups();
				groupNames = new String[groupNamesWithoutBlank.length + 1];
				System.arraycopy(groupNamesWithoutBlank, 0, 
						groupNames, 1, groupNamesWithoutBlank.length);
				
				// A blank first entry allows choosing no group
				groupNames[0] = "";
				groups.put(fileName, groupNames);
			}
			
			if (cellEditor != null)
			{
				cellEditor.dispose();
			}
			// No READ_ONLY style here, unlike the file combo, so the user can type a new group
			// name, which setValue receives as index -1.
			cellEditor = new ComboBoxCellEditor(table.getTable(), groupNames);
			
			cellEditor.setActivationStyle(ComboBoxCellEditor.DROP_DOWN_ON_MOUSE_ACTIVATION);
			
			final CCombo combo = (CCombo) cellEditor.getControl();
			combo.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event e)
				{
					setValue(element, combo.getSelectionIndex());
				}
			});
			return cellEditor;
		}
		
	}
	
	protected class SearchButtonEditor extends ExternalizeStringsEditor
	{
		public SearchButtonEditor(TableViewer viewer, ExternalizeStringsCandidate.Column _column) {
			super(viewer, _column);
		}

		/**
		 * Left empty because getValue already writes every field of the row directly.
		 */
		@Override
		protected void setValue(Object element, Object value) 
		{
		}

		/**
		 * The editing framework reads this value when the cell editor activates, so clicking the
		 * button cell opens the search dialog from here. The method's side effects on the row are
		 * the real work.
		 */
		@Override
		protected Object getValue(Object element) 
		{
			ExternalizeStringsCandidateXlate thisRow = (ExternalizeStringsCandidateXlate) element;
			FindXlateDialog dialog = new FindXlateDialog(getShell(), 
					(String) thisRow.getValue(ExternalizeStringsCandidate.Column.VALUE));
			dialog.open();
			
			// the dialog closed with a chosen replacement
			if (dialog.getReturnCode() == FindXlateDialog.RETURN_CODE_REPLACE)
			{
				// Only the replacement string is checked for null. xlateFile is used unchecked
				// below.
				String xlateGroupAndKey = dialog.getXlateReplacement();
				XlateProperties xlateFile = dialog.getPropFileReplacement();
				if ((xlateGroupAndKey != null))
				{
					// Strip the enclosing first and last characters
					xlateGroupAndKey = xlateGroupAndKey.substring(
							1, xlateGroupAndKey.length() - 1);

					// splitKey's result is read as group at index 0 and key at index 1.
					String[] xlateParts = 
						XlatePropertyFileManager.getInstance().splitKey(xlateGroupAndKey);
					
					thisRow.setValue(ExternalizeStringsCandidate.Column.FILE,
							xlateFile.getName());
					thisRow.setValue(ExternalizeStringsCandidate.Column.GROUP,
							xlateParts[0]);
					thisRow.setValue(ExternalizeStringsCandidate.Column.KEY,
							xlateParts[1]);
					// The value is looked up in the chosen file using the combined group and key,
					// not the split parts.
					thisRow.setValue(ExternalizeStringsCandidate.Column.VALUE,
							xlateFile.get(xlateGroupAndKey));
					// A full refresh rather than update, so the filter and all four changed
					// columns are redrawn.
					table.refresh();
				}
			}
			
			// The value is irrelevant once this is run, so return the button label
			return OScriptEditorMessages.Externalize_Search;
		}

		@Override
		protected CellEditor getCellEditor(Object element) 
		{
			// The dialog box does nothing and returns null, because the search has already run in
			// getValue by the time this editor is shown.
			return new DialogCellEditor()
			{
				@Override
				protected Object openDialogBox(Control cellEditorWindow) 
				{
					return null;
				}
				
			};
		}
		
	}
}
