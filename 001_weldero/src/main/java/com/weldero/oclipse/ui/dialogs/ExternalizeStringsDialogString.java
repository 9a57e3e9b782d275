/*
 * A concrete dialog for plain string candidates. A row filter shows only
 * ExternalizeStringsCandidateString entries, and the dialog adds an editable Value column at index
 * 2, which also takes spare width when resized. Select-all links and an explanation label sit
 * below the table. The Ignore and Translate buttons close the dialog with their own return codes,
 * and Cancel uses the standard one.
 */
package com.weldero.oclipse.ui.dialogs;

import com.weldero.oclipse.ui.dialogs.ExternalizeStringsCandidate.Column;
import com.weldero.oclipse.ui.editor.OScriptEditorMessages;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/* Externalize Strings Dialog which is used for converting hardcoded strings
 */
public class ExternalizeStringsDialogString extends ExternalizeStringsDialog {
	/**
	 * Return codes from open() that tell the caller which action was chosen; they differ from the
	 * standard OK and CANCEL ids.
	 */
	public static final int IGNORE_ID = 600;
	public static final int XLATE_ID = 601;

	public ExternalizeStringsDialogString(Shell parentShell, List<ExternalizeStringsCandidate> _candidates) {
		super(parentShell, _candidates);
		// Index 2 is the Value column added in createDialogArea, after line number (0) and
		// checkbox (1).
		valueColumn = 2;  // for resizing
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite toReturn = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		toReturn.setLayout(layout);

		toReturn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createTablePanel(toReturn);
		
		// Show only string candidates
        table.addFilter(new ViewerFilter(){@Override public boolean select(Viewer viewer, Object parentElement, Object element) {
                // Hidden rows stay in candidates, so the select-all links still change their
                // checkboxes.
                if (element instanceof ExternalizeStringsCandidateString ) {
                        return true;
                }
                return false;
        }});  
		
		// Define columns
        TableViewerColumn viewerColumn; 
        viewerColumn = new TableViewerColumn(table, SWT.NONE);
        viewerColumn.getColumn().setText(OScriptEditorMessages.Externalize_Value);
        	// Only the starting width; the resize listener then gives this column the remaining
        	// space.
        	viewerColumn.getColumn().setWidth(350);
        viewerColumn.setLabelProvider(new TextFieldLabelProvider(Column.VALUE));
        viewerColumn.setEditingSupport(new TextFieldEditor(table, Column.VALUE));
		// The rows were loaded before this filter and column were added, so a refresh applies
		// both.
		table.refresh();

		createSelectUnselectAllPanel(toReturn);	
		
		// Here there be explanation panel
		Composite explanationPanel = new Composite(toReturn, SWT.NONE);

		RowLayout panelLayout = new RowLayout();
		panelLayout.wrap = true;
		panelLayout.pack = true;
		panelLayout.justify = false;
		explanationPanel.setLayout(panelLayout);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		explanationPanel.setLayoutData(gridData);
		Label explanation = new Label(explanationPanel, SWT.WRAP);

		explanation.setText(OScriptEditorMessages.Externalize_Explanation);
		return toReturn;
	}
	
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
        // Each custom button stores its return code and closes the dialog itself; Translate is the
        // default button.
        Button IGNORE = createButton(parent, IGNORE_ID,
        		OScriptEditorMessages.Externalize_Ignore, false);
        IGNORE.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                setReturnCode(IGNORE_ID);
                close();
            }
        });
        Button XLATE = createButton(parent, XLATE_ID,
        		OScriptEditorMessages.Externalize_Xlate, true);
        XLATE.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                setReturnCode(XLATE_ID);
                close();
            }
        });
        // Cancel uses the standard dialog handling and returns CANCEL_ID.
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
                false);
	}
}
