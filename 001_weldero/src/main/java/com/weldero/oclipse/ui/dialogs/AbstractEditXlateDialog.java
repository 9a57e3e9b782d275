/*
 * Base dialog for picking a properties file and group and entering a key and a translation, with a
 * link to the OScript preference page. Subclasses fill the combos, enable the Replace button and
 * handle it in replaceButtonPressed. The dialog registers itself as a preference listener in the
 * constructor and unregisters in close. A change of the xlate source preference either closes it
 * or makes the subclass reload property files. firstFocus is a one-time hook that fires either
 * while the button bar is built or on the first shell focus, whichever comes first.
 */
package com.weldero.oclipse.ui.dialogs;

import com.weldero.cside.util.XlateProperties;
import com.weldero.cside.util.XlatePropertyFileManager;
import com.weldero.oclipse.ui.editor.OScriptEditorMessages;

import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Base dialog for choosing a properties file, group, key and translation. While open, it listens
 * to the com.weldero.cside preference node and reacts to changes of the xlate source.
 */
public abstract class AbstractEditXlateDialog extends Dialog implements 
		IEclipsePreferences.IPreferenceChangeListener {

	public final static int RETURN_CODE_REPLACE = 2001;
	
	/**
	 * The JFace base only handles OK and Cancel ids in buttonPressed, so this id does nothing
	 * there and Replace is handled by its own selection listener.
	 */
	protected final static int CONTROL_ID_REPLACE = 2002;
	
	protected Button fReplaceButton;
	
	protected Combo fPropertiesCombo;
	
	protected Combo fGroupCombo;
	
	protected Text fKeyField;
	
	protected Text fTranslationField;
	
	protected List<XlateProperties> fXlateProperties;

	/**
	 * Shared by both triggers of firstFocus so that the hook runs only once per dialog.
	 */
	private boolean fFirstWindowFocus = true;
	
	protected AbstractEditXlateDialog(Shell parentShell) {

		super(parentShell);
		
		IEclipsePreferences prefs = 
			InstanceScope.INSTANCE.getNode("com.weldero.cside");
		
		// Paired with the removal in close, which is the only place the listener is dropped.
		prefs.addPreferenceChangeListener(this);
	}
	
	@Override
	protected void configureShell(Shell newShell) {

		super.configureShell(newShell);

		newShell.setText(getDialogTitle());
		
		newShell.addFocusListener(
				new FocusListener() {
					
					public void focusGained(FocusEvent e) {
						
						// Usually already false by now, because the button bar is built before the
						// shell opens and gets focus.
						if ( fFirstWindowFocus ){
							fFirstWindowFocus = false;
							AbstractEditXlateDialog.this.firstFocus();
						}

					}

					public void focusLost(FocusEvent e) {
					}

				}
			);
	}
	
	/**
	 * Empty by default; subclasses override it to run setup once the controls exist.
	 */
	protected void firstFocus(){
		
	}
	
	protected abstract String getDialogTitle();

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
		// Create Cancel and Replace buttons
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		
		// Passing true makes Replace the shell's default button, so Enter triggers it once it is
		// enabled.
		fReplaceButton = createButton(parent, CONTROL_ID_REPLACE, 
				"Replace", true);
		
		// Stays disabled until a subclass enables it, for example after valid input.
		fReplaceButton.setEnabled(false);
		
		fReplaceButton.addSelectionListener(
				new SelectionAdapter() {
					
					public void widgetSelected(SelectionEvent e) {
						AbstractEditXlateDialog.this.replaceButtonPressed();
					}
				}
			);

		// Runs while the dialog is built, before the shell opens, so in the normal open() path
		// firstFocus fires here and the focus listener later does nothing.
		if ( fFirstWindowFocus ){
			fFirstWindowFocus = false;
			firstFocus();
		}
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {

		Composite area = (Composite) super.createDialogArea(parent);
		
		GridLayout layout = new GridLayout();
		// Two columns, with each label on the left and its control on the right.
		layout.numColumns = 2;
		area.setLayout(layout);
		
		Label label = new Label(area, SWT.LEFT);
		label.setText("Properties:");
		
		GridData gridData = new GridData();

		gridData.horizontalAlignment = SWT.LEFT;
		gridData.widthHint = 300;
		
		// Read-only, so only listed properties files can be chosen, while the group combo below
		// also accepts typed text.
		fPropertiesCombo = new Combo(area, SWT.READ_ONLY);
		fPropertiesCombo.setLayoutData(gridData);
		
		label = new Label(area, SWT.LEFT);
		label.setText("Group:");
		
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.LEFT;
		gridData.widthHint = 300;
		
		fGroupCombo = new Combo(area, SWT.NONE);
		fGroupCombo.setLayoutData(gridData);
		
		label = new Label(area, SWT.LEFT);
		label.setText("Key:");
		
		gridData = new GridData();
		// The key field fills the remaining width of its column and is at least 500 pixels wide.
		gridData.horizontalAlignment = SWT.FILL;
		gridData.minimumWidth = 500;
		gridData.grabExcessHorizontalSpace = true;
		
		fKeyField = new Text(area, SWT.SINGLE | SWT.BORDER);
		fKeyField.setLayoutData(gridData);
		
		label = new Label(area, SWT.LEFT);
		label.setText("Translation:");
		
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = true;
		// The multi-line translation field takes spare vertical space and keeps at least 75 pixels
		// of height.
		gridData.minimumHeight = 75;
		
		fTranslationField = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP 
				| SWT.V_SCROLL);
		fTranslationField.setLayoutData(gridData);
		
		gridData = new GridData();
		// Spans both columns so the explanation sits under all the fields.
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = SWT.FILL;
		
		Link xlateSourceInfoMessage = new Link(area, SWT.NONE);
		xlateSourceInfoMessage.setLayoutData(gridData);
		xlateSourceInfoMessage.setText(
				OScriptEditorMessages.Xlate_nameExplanation 
				+ " " + OScriptEditorMessages.Xlate_linkToPreferences
			);
		
		xlateSourceInfoMessage.addSelectionListener(
			new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					String PREF_PAGE_ID = "com.weldero.oclipse.ui.preferences.OScriptPreferencePage";
					Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					// Passing the same id as the only displayed page limits the preference dialog
					// to the OScript page.
					PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell, PREF_PAGE_ID, new String[] {PREF_PAGE_ID}, null);
					dialog.open();
				}
        	});
		
		return area;
	}
	
	protected void replaceButtonPressed() {
		
	}
	
	protected abstract void reloadPropertyFiles();
	
	public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent e) {
		
		// Only the xlate source key matters; other keys of the com.weldero.cside node are ignored.
		if ( e.getKey().equals("oscript.pref.xlate.source") ){

			// If translation is no longer possible the dialog closes, which also unregisters this
			// listener; otherwise the subclass reloads its property files.
			if ( !XlatePropertyFileManager.getInstance().okToXlate() )
				this.close();
			else{
				reloadPropertyFiles();
			}
		}
		
	}
	
	@Override
	public boolean close() {
		
		IEclipsePreferences prefs = 
			InstanceScope.INSTANCE.getNode("com.weldero.cside");
		
		// Unregistering here stops the preference node from calling preferenceChange on a closed
		// dialog.
		prefs.removePreferenceChangeListener(this);
		
		return super.close();
	}
}
