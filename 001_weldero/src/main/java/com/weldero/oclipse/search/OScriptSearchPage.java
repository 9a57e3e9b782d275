package com.weldero.oclipse.search;

import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptServer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * This class contributes the page to provide user interaction for the search.
 */
@SuppressWarnings("restriction")
public class OScriptSearchPage extends DialogPage implements ISearchPage {

	// Settings store
	private static final String STORE_SECTION_NAME = "OScriptSearchPage";
	private static final String STORE_CASE_SENSITIVE = "CASE_SENSITIVE";
	private static final String STORE_PATTERN_HISTORY = "HISTORY";
	private static final String STORE_PATTERN_HISTORY_SIZE = "HISTORY_SIZE";
	private static final int MAX_HISTORY_SIZE = 10;

	// The page container, provided by the framework.
	private ISearchPageContainer fContainer;

	// Expression to search for, and case sensiticity flag.
	private Combo fPattern;
	private Button[] fSearchFor;
	private Button[] fScopeButtons;
	private Button fCaseSensitive;

	/**
	 * Cleared after the first time the page is shown, so the saved history is loaded into the
	 * combo only once.
	 */
	private boolean fFirstTime = true;

	private boolean fIsCaseSensitive;
	private List<String> fPreviousSearchPatterns = new ArrayList<String>();
	private IOScriptElement fTargetElement;

	/**
	 * Constructor for the page. No arguments required by framework.
	 */
	public OScriptSearchPage() {
		super();
	}

	/**
	 * Constructor for the page with the given @param title.
	 * 
	 * @param title
	 */
	public OScriptSearchPage(String title) {
		super(title);
	}

	/**
	 * Constructor for the page with the given @param title, and @param image.
	 * 
	 * @param title
	 * @param image
	 */
	public OScriptSearchPage(String title, ImageDescriptor image) {
		super(title, image);
	}

	/*
	 * /* (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	/**
	 * The top level compsite for the page. Contains a text control for entering the search expression, and a check box to control case sensivity.
	 */
	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		// This must run before any control is built, because createExpression sets the
		// case-sensitive check box from fIsCaseSensitive.
		readConfiguration();

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 10;
		composite.setLayout(layout);

		// Create expression control.
		Control expressionComposite = createExpression(composite);
		expressionComposite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

		// Create a little spacer.
		Label separator = new Label(composite, SWT.NONE);
		separator.setVisible(false);
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
		data.heightHint = convertHeightInCharsToPixels(1) / 3;
		separator.setLayoutData(data);

		// Create controls for searching for an OSpace Object or Script Feature.
		Control searchFor = createSearchFor(composite);
		searchFor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		// Create controls for scope limit.
		Control scopeGroup = createScopeGroup(composite);
		scopeGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		setControl(composite);
		Dialog.applyDialogFont(composite);
	}

	/**
	 * Creator for expression control.
	 * 
	 * @param parent
	 * @return
	 */
	private Control createExpression(Composite parent) {
		// Composite for expression label and control.
		Composite result = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		result.setLayout(layout);

		// Create expression label.
		Label label = new Label(result, SWT.LEFT);
		label.setText("Search string (*=any string, ?=any character):"); // $NON-NLS-1$
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

		// Create expression control.
		fPattern = new Combo(result, SWT.SINGLE | SWT.BORDER);
		fPattern.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// The listener calls fContainer, so setContainer must have been called before the
				// text can change. The Search button is enabled only while the text is non-empty.
				fContainer.setPerformActionEnabled(fPattern.getText().length() > 0);
			}
		});

		// Create expression control layout data.
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		data.widthHint = convertWidthInCharsToPixels(50);
		fPattern.setLayoutData(data);

		// Create case sensitiviy control.
		fCaseSensitive = new Button(result, SWT.CHECK);
		fCaseSensitive.setText("Case sensitive"); // $NON-NLS-1$
		fCaseSensitive.setSelection(fIsCaseSensitive);
		fCaseSensitive.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				fIsCaseSensitive = fCaseSensitive.getSelection();
			}
		});

		// Set case sensitive control layout data.
		fCaseSensitive.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		return result;
	}

	/**
	 * Creator for scope limit controls. Provides the set of scope limits supported by the OScript Feature Searching components.
	 * 
	 * @param parent
	 * @return
	 */
	private Control createScopeGroup(Composite parent) {
		// Create scope group.
		Group group = new Group(parent, SWT.NONE);
		List<Button> buttons = new ArrayList<Button>();
		group.setText("Scope"); // $NON-NLS-1$
		group.setLayout(new GridLayout(2, true));

		// Create all projects button.
		buttons.add(createButton(group, SWT.RADIO, "All Projects", OScriptSearchScope.ALL_PROJECTS_SCOPE, true, true)); // $NON-NLS-1$

		// A null target fails this test, so with nothing selected the only scope offered is "All
		// Projects", and it stays selected.
		if (fTargetElement instanceof IOScriptElement) {
			// The most specific scope added last is the one left selected: "This Project" for a
			// server, or "Selected Item Down" for any other element.
			buttons.get(0).setSelection(false);

			// Create selected project button.
			buttons.add(createButton(group, SWT.RADIO, "This Project", OScriptSearchScope.PROJECT_SCOPE, true, true)); // $NON-NLS-1$

			if (!(fTargetElement instanceof IOScriptServer)) {
				buttons.get(1).setSelection(false);

				// Crate project subtree button.
				buttons.add(createButton(group, SWT.RADIO, "Selected Item Down", OScriptSearchScope.SELECTED_ELEMENT_SCOPE, true, true)); // $NON-NLS-1$
			}
		}

		// getSearchScopeSelection reads these buttons in this order and takes the first one
		// selected.
		fScopeButtons = buttons.toArray(new Button[buttons.size()]);

		return group;
	}

	/**
	 * Creator for search for controls. Provides the set of search for types supported by the OScript Feature Searching components.
	 * 
	 * @param parent
	 * @return
	 */
	private Control createSearchFor(Composite parent) {
		// Create search for group.
		Group result = new Group(parent, SWT.NONE);

		result.setText("Search For"); // $NON-NLS-1$
		result.setLayout(new GridLayout(2, true));

		// Create OSpace Object button.
		// Create global button.
		// Create script button.
		// Create feature name button.
		// Create feature value button.
		fSearchFor = new Button[] {
			createButton(result, SWT.RADIO, "OSpace Object", OScriptSearchPattern.OSPACE_OBJECT, true, false), // $NON-NLS-1$
			createButton(result, SWT.RADIO, "Application Global", OScriptSearchPattern.APPLICATION_GLOBAL, false, false), // $NON-NLS-1$
			createButton(result, SWT.RADIO, "Script", OScriptSearchPattern.SCRIPT, true, true), // $NON-NLS-1$
			createButton(result, SWT.RADIO, "Feature Name", OScriptSearchPattern.FEATURE_NAME, true, false), // $NON-NLS-1$
			createButton(result, SWT.RADIO, "Feature Value", OScriptSearchPattern.FEATURE_VALUE, true, false), // $NON-NLS-1$
		};

		// Create layout filler.
		Label filler = new Label(result, SWT.NONE);
		// Five radio buttons in a two-column grid leave one empty cell. This invisible label fills
		// it.
		filler.setVisible(false);
		filler.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		return result;
	}

	// Private helper for the search for and scope buttons.
	private Button createButton(Composite parent, int style, String text, int data, boolean isEnabled, boolean isSelected) {
		Button button = new Button(parent, style);
		button.setText(text);
		// The boxed integer is the type or scope code that createSearchQuery and
		// getSearchScopeSelection cast back to Integer.
		button.setData(new Integer(data));
		button.setLayoutData(new GridData());
		button.setSelection(isSelected);
		button.setEnabled(isEnabled);

		return button;
	}

	/*
	 * /* (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.DialogPage#setVisible(boolean)
	 */
	/**
	 * Set the visibility of the page control. First time the control is made visible, populates the pattern combo, and sets focus on the expression text. Perform action button is set
	 * enabled based on the current state of the expression.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			if (fFirstTime) {
				fFirstTime = false;
				fPattern.setItems(getPreviousSearchPatterns());
			}

			fPattern.setFocus();
			// The enabled state is checked again on every show, because the combo may still hold
			// text from an earlier visit.
			fContainer.setPerformActionEnabled(fPattern.getText().length() > 0);
		}

		super.setVisible(visible);
	}

	/*
	 * /* (non-Javadoc)
	 * 
	 * @see org.eclipse.search.ui.ISearchPage#setContainer(org.eclipse.search.ui.ISearchPageContainer)
	 */
	/**
	 * Set the search page container, and target element (if available) based on current selection.
	 */
	@Override
	public void setContainer(ISearchPageContainer container) {
		fContainer = container;
		// determineTargetElement reads the selection from fContainer, so the container must be
		// assigned first. createScopeGroup uses the result, so the scope buttons reflect the
		// selection only if this runs before createControl.
		determineTargetElement();
	}

	/**
	 * Set the target element for the search.
	 */
	private void determineTargetElement() {
		fTargetElement = null;
		ISelection sel = fContainer.getSelection();

		if (sel instanceof IStructuredSelection) {
			IStructuredSelection selection = (IStructuredSelection) sel;
			Object element = selection.getFirstElement();

			if (element instanceof IOScriptElement) {
				fTargetElement = (IOScriptElement) element;

				// When several items are selected, the target widens to the server of the first
				// element.
				if (selection.size() > 1) {
					fTargetElement = fTargetElement.getOScriptServer();
				}
			}
		}
	}

	/*
	 * /* (non-Javadoc)
	 * 
	 * @see org.eclipse.search.ui.ISearchPage#performAction()
	 */
	/**
	 * Runs the search in a background thread.
	 */
	@Override
	public boolean performAction() {
		boolean retval = true;

		try {
			NewSearchUI.runQueryInBackground(createSearchQuery());
		} catch (CoreException ex) {
			// Returning false tells the search dialog the action did not complete.
			OclipsePlugin.logAndShowError("OScript Search", ex.getMessage(), ex);
			retval = false;
		}

		return retval;
	}

	/*
	 * /* (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.DialogPage#dispose()
	 */
	/**
	 * Dispose of the search page. Persists the configuration of the page.
	 */
	@Override
	public void dispose() {
		// The history and case flag are persisted before the base class disposes the page.
		writeConfiguration();
		super.dispose();
	}

	/**
	 * Creates a search query for the configured search.
	 * 
	 * @return
	 * @throws OclipseCoreException
	 */
	private OScriptSearchQuery createSearchQuery() throws OclipseCoreException {
		String searchText = fPattern.getText();
		Integer type = null;

		OScriptSearchPattern searchPattern = null;
		OScriptSearchScope searchScope = null;

		if (searchText.length() == 0) {
			throw new OclipseCoreException("A search string must be specified.");
		}

		// If we got here, we've got a valid search expression.
		// Put it in the previous search pattern list, and make it the first item.
		fPreviousSearchPatterns.remove(searchText);
		fPreviousSearchPatterns.add(0, searchText);

		// Get the search type.
		for (Button button : fSearchFor) {
			if (button.getSelection()) {
				type = (Integer) button.getData();
				break;
			}
		}

		// This is null when no search-for radio button is selected.
		if (type == null) {
			throw new OclipseCoreException("The object type to search for must be specified.");
		}

		// Determine the scope, and create the query.
		int searchScopeSelection = getSearchScopeSelection();

		// Create the scope object.
		searchScope = new OScriptSearchScope(fContainer, fTargetElement, searchScopeSelection);

		// Only contintue if we got a valid scope.
		if (searchScope.getTargets().isEmpty()) {
			throw new OclipseCoreException("A valid scope must be specified.");
		}

		// Creat the pattern.
		searchPattern = new OScriptSearchPattern(searchText, type, fIsCaseSensitive);

		return new OScriptSearchQuery(searchPattern, searchScope);
	}

	/**
	 * Helper to determine scope selection control.
	 * 
	 * @return
	 */
	private int getSearchScopeSelection() {
		// "All Projects" is used when no scope button is selected.
		int searchScopeSelection = OScriptSearchScope.ALL_PROJECTS_SCOPE;

		for (Button button : fScopeButtons) {
			if (button.getSelection()) {
				searchScopeSelection = (Integer) button.getData();
				break;
			}
		}
		return searchScopeSelection;
	}

	/**
	 * Pulls in and stores the initial state of the page.
	 */
	private void readConfiguration() {
		IDialogSettings settings = getDialogSettings();
		// A missing key reads as false, so the first use is case-insensitive.
		fIsCaseSensitive = settings.getBoolean(STORE_CASE_SENSITIVE);

		try {
			// On first use no size is stored, so getInt throws NumberFormatException. The catch
			// leaves the history empty.
			int historySize = settings.getInt(STORE_PATTERN_HISTORY_SIZE);

			for (int i = 0; i < historySize; i++) {
				String pattern = settings.get(STORE_PATTERN_HISTORY + i);
				// Missing entries are skipped, so the loaded list may be shorter than the stored
				// size.
				if (pattern != null) {
					fPreviousSearchPatterns.add(pattern);
				}
			}
		} catch (NumberFormatException e) {
			// ignore
		}
	}

	/**
	 * Stores the state of the page when it's disposed.
	 */
	private void writeConfiguration() {
		IDialogSettings settings = getDialogSettings();
		settings.put(STORE_CASE_SENSITIVE, fIsCaseSensitive);

		// At most 10 entries are saved. Keys left over from a longer earlier history are never
		// read, because the stored size bounds the read loop.
		int historySize = Math.min(fPreviousSearchPatterns.size(), MAX_HISTORY_SIZE);
		settings.put(STORE_PATTERN_HISTORY_SIZE, historySize);

		for (int i = 0; i < historySize; i++) {
			settings.put(STORE_PATTERN_HISTORY + i, fPreviousSearchPatterns.get(i));
		}
	}

	/**
	 * Helper method to get the Dialog Settings to store.
	 * 
	 * @return
	 */
	private IDialogSettings getDialogSettings() {
		IDialogSettings settings = OclipsePlugin.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(STORE_SECTION_NAME);

		// The section is created on first access, so callers never get null.
		if (section == null) {
			section = settings.addNewSection(STORE_SECTION_NAME);
		}

		return section;
	}

	/**
	 * View the array form of the list.
	 * 
	 * @return
	 */
	private String[] getPreviousSearchPatterns() {
		return fPreviousSearchPatterns.toArray(new String[fPreviousSearchPatterns.size()]);
	}
}
