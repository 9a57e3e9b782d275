/*
 * Lets the user look up existing translation entries for the text selected in the editor, list the
 * hits in a four-column table, and either pick one or create a new entry through NewXlateDialog. A
 * pick or a new entry fills fXlateReplacement and fPropertyFile. The dialog then closes with
 * RETURN_CODE_REPLACE, and the caller reads both values through the getters. The dialog listens
 * for preference changes from the constructor until close. A change to the translation source
 * either closes the dialog or reruns the search.
 */
package com.weldero.oclipse.ui.dialogs;

import com.weldero.cside.util.XlateProperties;
import com.weldero.cside.util.XlatePropertyFileManager;
import com.weldero.cside.util.XlatePropertyFileManager.XlateSearchResult;
import com.weldero.oclipse.ui.editor.OScriptEditorMessages;

import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * A modal dialog used to search for existing translated text.
 */
public class FindXlateDialog extends Dialog implements IEclipsePreferences.IPreferenceChangeListener {
	
	/**
	 * Code that open returns when a replacement was chosen; NewXlateDialog sets the same value, so
	 * createNewXlate compares its result against it.
	 */
	public final static int RETURN_CODE_REPLACE = 2001;
	
	/*
	 * The dialog's controls.
	 */
	private Text fSearchField;
	private Table fSearchResultsTable;
	private Button fReplaceButton;
	private Link fZeroResultsLabel;
	/**
	 * These ids are not the standard OK or Cancel ids, so the base buttonPressed ignores them and
	 * the selection listeners added in createButtonsForButtonBar do the work.
	 */
	private static final int CONTROL_ID_REPLACE = 2002;
	private static final int CONTROL_ID_NEW = 2003;
	
	/*
	 * Dialog state variables.
	 */
	private String fTargetString;
	/**
	 * Bracketed "[group.key]" text for the chosen entry; null until a single row is selected or a
	 * new entry is made, and reset by every non-empty search.
	 */
	private String fXlateReplacement;
	/**
	 * Properties file holding the chosen entry; set and cleared together with fXlateReplacement.
	 */
	private XlateProperties fPropertyFile;
	/**
	 * Makes the automatic search on the first focus of the search field happen only once.
	 */
	private boolean fFirstWindowFocus = true;
	/**
	 * Mirrors of the check boxes; toggling them does not rerun the search, they only take effect
	 * on the next one.
	 */
	private boolean fCaseSensitive = false;
	private boolean fExactMatch = false;

	/**
	 * Initializes the dialog given the host shell and the
	 * selected string from in the source code editor.
	 * 
	 * @param parentShell The editor's host shell.
	 * @param targetString The text selected in the source code editor.
	 */
	public FindXlateDialog(Shell parentShell, String targetString) {
		super(parentShell);
		
		fTargetString = targetString;
		
		/*
		 * Listen for preference changes.
		 */
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.weldero.cside");
		// The listener stays registered until close removes it.
		prefs.addPreferenceChangeListener(this);
	}
	
	public int open() {
		try {
			// Any SWTException raised while the dialog runs is discarded, and the code already set
			// is returned, e.g. RETURN_CODE_REPLACE after doReplace.
			super.open();
		}
		catch (SWTException swte) {
			// Do nothing.
		}
		
		return getReturnCode();
	}
	
	/**
	 * Only meaningful after open returned RETURN_CODE_REPLACE; otherwise it may be null.
	 */
	public String getXlateReplacement() {
		return fXlateReplacement;
	}
	
	public XlateProperties getPropFileReplacement() {
		return fPropertyFile;
	}
	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		
		/*
		 * Setup the dialog title.
		 */
		newShell.setText("Find Xlate");
	}
	
	/**
	 * There is no OK button; the dialog ends through Cancel, Replace or a replace from the New
	 * dialog.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		/*
		 * Create a Cancel button.
		 */
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		
		/*
		 * Create a Replace button.
		 */
		fReplaceButton = createButton(parent, CONTROL_ID_REPLACE, "Replace", false);
		// Replace stays disabled until resultsTableSelected sees exactly one selected row.
		fReplaceButton.setEnabled(false);		
		fReplaceButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doReplace();
			}
		});
		
		// New opens NewXlateDialog whatever the current results are.
		Button newButton = createButton(parent, CONTROL_ID_NEW, "New", false);
		newButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				createNewXlate();
			}
		});
	}
	
	/**
	 * The grid has two columns: label and search field share the first row, while the button row,
	 * the results table and the hit-count link each span both columns.
	 */
	protected Control createDialogArea(Composite parent) {
		GridData gridData;
		
		Composite area = (Composite) super.createDialogArea(parent);
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		area.setLayout(layout);

		/*
		 * Label for the search field.
		 */
		Label label = new Label(area, SWT.LEFT);
		label.setText("Find:");
							
		/*
		 * Create a search field, displayed to the right of the label.
		 */
		fSearchField = new Text(area, SWT.SINGLE | SWT.BORDER);
		fSearchField.setText(fTargetString);
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		fSearchField.setLayoutData(gridData);
		
		fSearchField.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				/*
				 * Perform a search the first time they enter the dialog using 
				 * the selected text.
				 */
				if (fFirstWindowFocus) {
					fFirstWindowFocus = false;
					// Passing true means a selection with no matches opens the New dialog straight
					// away.
					searchXlates(true);
				}
			}

			public void focusLost(FocusEvent e) {
			}			
			
		});
		
		createSearchButtonRow(area);
		
		/*
		 * Create the Table of search results.  It is initially empty.
		 */
		fSearchResultsTable = new Table(area, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.horizontalSpan = 2;
		gridData.minimumHeight = 150;
		gridData.grabExcessVerticalSpace = true;
		fSearchResultsTable.setLayoutData(gridData);
		fSearchResultsTable.setHeaderVisible(true);
		fSearchResultsTable.setLinesVisible(false);

		/*
		 * Create four columns for the display the found translations.
		 */
		TableColumn column = new TableColumn(fSearchResultsTable, SWT.NONE);
		column.setText("Properties");
		column.setWidth(150);
		
		column = new TableColumn(fSearchResultsTable, SWT.NONE);
		column.setText("Group");
		column.setWidth(150);
		
		column = new TableColumn(fSearchResultsTable, SWT.NONE);
		column.setText("Key");
		column.setWidth(150);
			
		column = new TableColumn(fSearchResultsTable, SWT.NONE);
		column.setText("Value");
		column.setWidth(200);

		/*
		 * List to changes in the selection and enable the Replace button when
		 * a translation is selected. 
		 */
		fSearchResultsTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				resultsTableSelected();
			}
		});
		
		// A double click shows the full value of the selected entry in a separate text box.
		fSearchResultsTable.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				showSelectedXlateTanslation();
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseUp(MouseEvent e) {
			}
			
		});
		
		/*
		 * Create a label, hidden until a search is performed, that reports
		 * the number of hits and links to the preferences.
		 */
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 2;
		gridData.widthHint = 150;
		
		// The link is hidden until a search runs; its starting text matches what a zero-hit search
		// would show.
		fZeroResultsLabel = new Link(area, SWT.NONE);
		fZeroResultsLabel.setVisible(false);
		fZeroResultsLabel.setText(String.format(OScriptEditorMessages.Xlate_hitCount, Integer.valueOf(0))
				+" "+OScriptEditorMessages.Xlate_nameExplanation+" "	+OScriptEditorMessages.Xlate_linkToPreferences);
		
		fZeroResultsLabel.setLayoutData(gridData);
		
		fZeroResultsLabel.addSelectionListener(new SelectionAdapter() {

			/**
			 * Opens the O-Script preference page.
			 */
			public void widgetSelected(SelectionEvent e) {
			    String PREF_PAGE_ID = "com.weldero.oclipse.ui.preferences.OScriptPreferencePage";
				// The preference dialog is parented on the active workbench window's shell rather
				// than on this dialog, and is limited to the single O-Script page.
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				
			    PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell, PREF_PAGE_ID, 
						new String[] {PREF_PAGE_ID}, null);
			    
			    dialog.open();
                
			}
			
		});
		
		return area;
	}
	
	/**
	 * Uses a FormLayout: Search is attached to the right edge, Case Sensitive to the left edge,
	 * and Exact Match 5 pixels to the right of Case Sensitive, all 5 pixels above the bottom.
	 */
	private void createSearchButtonRow(Composite parent) {
		FormData formData;
		
		/*
		 * Create a composite that provides space for a row of buttons
		 * and options just under the search field and above the results.
		 */
		GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.horizontalSpan = 2;
		
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new FormLayout());
		area.setLayoutData(gridData);
		
		/*
		 * Create the Search button, right aligned.
		 */
		formData = new FormData();
		formData.right = new FormAttachment(100, 0);
		formData.bottom = new FormAttachment(100, -5);
		
		Button searchButton = new Button(area, SWT.PUSH);
		searchButton.setLayoutData(formData);
		searchButton.setText("Search");
		searchButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				searchXlates(false);
			}
			
		});
		
		// As the default button, Search is what Enter in the search field triggers, so Enter runs
		// a search instead of closing the dialog.
		getShell().setDefaultButton(searchButton);
		
		/*
		 * Create the case sensitivity toggle.
		 */
		formData = new FormData();
		formData.left = new FormAttachment(0, 5);
		formData.bottom = new FormAttachment(100, -5);
		
		final Button caseSensitiveCheckBox = new Button(area, SWT.CHECK);
		caseSensitiveCheckBox.setLayoutData(formData);
		caseSensitiveCheckBox.setText("Case Sensitive");
		caseSensitiveCheckBox.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				fCaseSensitive = caseSensitiveCheckBox.getSelection();
			}
			
		});
		
		/*
		 * Create the exact mach toggle.
		 */
		formData = new FormData();
		formData.left = new FormAttachment(caseSensitiveCheckBox, 5);
		formData.bottom = new FormAttachment(100, -5);
		
		final Button exactMatchCheckBox = new Button(area, SWT.CHECK);
		exactMatchCheckBox.setLayoutData(formData);
		exactMatchCheckBox.setText("Exact Match");
		exactMatchCheckBox.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				fExactMatch = exactMatchCheckBox.getSelection();
			}
			
		});
	}
	
	protected void showSelectedXlateTanslation() {
		// Each row's data is the XlateSearchResult stored in searchXlates; nothing happens unless
		// exactly one row is selected.
		TableItem[] resultsSelection = fSearchResultsTable.getSelection();
		if (resultsSelection.length == 1) {
			XlateSearchResult searchResult = (XlateSearchResult) resultsSelection[0].getData();
			
			TextBoxDialog dialog = new TextBoxDialog(getShell(), "Xlate Translation", searchResult.fPropertyValue);
			dialog.open();
		}
	}
	
	/**
	 * Empty search text does nothing, leaving the previous results and any chosen replacement in
	 * place. Otherwise the method clears the choice, disables Replace and empties the table. It
	 * then runs the search with the current toggles and shows the hit count. Only when
	 * createNewIfNoResults is true does a zero-hit search open the New dialog.
	 */
	private void searchXlates(boolean createNewIfNoResults) {
		String searchText = fSearchField.getText();
		
		if (searchText.length() > 0) {
			fXlateReplacement = null;
			fPropertyFile = null;
			fReplaceButton.setEnabled(false);
			
			fSearchResultsTable.removeAll();
			
			fZeroResultsLabel.setVisible(true);
			fZeroResultsLabel.setText("Searching ...");
			
			// The search runs synchronously on the calling thread before the label text is
			// replaced.
			List<XlateSearchResult> results = XlatePropertyFileManager.getInstance().searchXlateProperties(
					searchText, fExactMatch, fCaseSensitive);
			
			fZeroResultsLabel.setText(String.format(OScriptEditorMessages.Xlate_hitCount, Integer.valueOf(results.size()))
					+" "+OScriptEditorMessages.Xlate_nameExplanation+" "	+OScriptEditorMessages.Xlate_linkToPreferences);
			
			if (results.size() != 0) {
				for (XlateSearchResult thisResult : results) {
					TableItem searchResult = new TableItem(fSearchResultsTable, SWT.NONE);
					searchResult.setData(thisResult);
					
					searchResult.setText(new String[] { 
							thisResult.fProperties.getName(), 
							thisResult.fPropertyGroup,
							thisResult.fPropertyKey, 
							thisResult.fPropertyValue });
				}
			}
			else {
				if (createNewIfNoResults) {
					createNewXlate();
				}
			}
		}
	}
	
	private void doReplace() {
		// The return code is set before close so that open reports RETURN_CODE_REPLACE; close also
		// removes the preference listener.
		setReturnCode(RETURN_CODE_REPLACE);
		close();
	}
	
	/**
	 * Creates a new translation entry in the xlate files, populated with
	 * some suggested values.
	 */
	protected void createNewXlate() {
		// The New dialog gets the originally selected text, not whatever is now typed in the
		// search field.
		NewXlateDialog dialog = new NewXlateDialog(getShell(), fTargetString);
		// Only a replace from the New dialog copies its entry and closes this dialog too; any
		// other result leaves this dialog open with its state unchanged.
		if (dialog.open() == RETURN_CODE_REPLACE) {
			fXlateReplacement = dialog.getXlateReplacement();
			fPropertyFile = dialog.getXlateFile();
			doReplace();
		}
	}
	
	private void resultsTableSelected() {
		TableItem[] resultsSelection = fSearchResultsTable.getSelection();
		if (resultsSelection.length == 1) {
			XlateSearchResult searchResult = (XlateSearchResult) resultsSelection[0].getData();
			// For example, group "Labels" and key "Save" give "[Labels.Save]", the same bracket
			// form NewXlateDialog builds.
			fXlateReplacement = String.format("[%s.%s]", searchResult.fPropertyGroup, searchResult.fPropertyKey);
			fPropertyFile = searchResult.fProperties;
			fReplaceButton.setEnabled(true);
		}
		else {
			fReplaceButton.setEnabled(false);
		}
	}

	public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent e) {
		// Only changes to the translation source key matter; if the manager can no longer
		// translate, the dialog closes, otherwise the search reruns without opening the New
		// dialog.
		if (e.getKey().equals("oscript.pref.xlate.source")) {
			if (! XlatePropertyFileManager.getInstance().okToXlate()) {
				/*
				 * Preferences are such that there is no longer a valid
				 * source of translations, so close the dialog.
				 */
				close();
			}
			else {
				searchXlates(false);
			}
		}
	}

	public boolean close() {
		/*
		 * Stop listening for preference changes.
		 */
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.weldero.cside");
		// Every close path, including Cancel, doReplace and a preference change, goes through
		// here, so the listener from the constructor is always removed.
		prefs.removePreferenceChangeListener(this);
		
		return super.close();
	}
}
