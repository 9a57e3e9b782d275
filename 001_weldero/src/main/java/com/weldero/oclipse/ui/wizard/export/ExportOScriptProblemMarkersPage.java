/*
 * Wizard page that asks where to write the problem-marker export file. The location field starts
 * from the lastMarkerExportLocation workspace preference. A browse button fills the field through
 * a file chooser and saves the choice back to that preference. Every edit reruns validatePage,
 * which sets the page's completeness and message.
 */
package com.weldero.oclipse.ui.wizard.export;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.ui.util.DialogUtil;
import com.weldero.oclipse.ui.wizard.Messages;

import java.io.File;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class ExportOScriptProblemMarkersPage extends WizardPage {

	private Composite container;
	private Text exportLocation;
	private Button browseButton;

	/**
	 * Shared Modify listener: each edit updates the banner message and also enables or disables
	 * Finish.
	 */
	private Listener listener = new Listener() {
		@Override
		public void handleEvent(Event event) {
			setPageComplete(validatePage());
		}
	};

	protected ExportOScriptProblemMarkersPage() {
		super("Export OScript Problem Markers");
		setDescription(Messages.ExportMarkerWizard_description);
		setTitle(Messages.ExportMarkerWizard_title);
		// Keeps Finish disabled until createControl has validated the prefilled text.
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		// initialize the dialog units
		initializeDialogUnits(parent);
		// create the top level composite for the page
		container = new Composite(parent, SWT.NONE);
		container.setFont(parent.getFont());
		// create the desired layout for this wizard page
	    GridLayout layout = new GridLayout();
	    layout.numColumns = 3;
	    container.setLayout(layout);
	    GridData data = new GridData(GridData.FILL_HORIZONTAL|GridData.GRAB_HORIZONTAL);
		container.setLayoutData(data);
	    // create the widgets 
		Label locationLabel = new Label(container, SWT.NONE);
		locationLabel.setText(Messages.ExportMarkerWizard_locationLabel);
		locationLabel.setFont(parent.getFont());
		exportLocation = new Text(container, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL|GridData.GRAB_HORIZONTAL);
		layoutData.widthHint = 250;
		exportLocation.setLayoutData(layoutData);
		exportLocation.setFont(parent.getFont());
		// The text is set before the listener is attached, so this prefill triggers no validation;
		// the explicit validatePage call below covers it.
		exportLocation.setText(OclipsePlugin.getWorkspacePref("lastMarkerExportLocation", ""));
		exportLocation.addListener(SWT.Modify, listener);
		browseButton = new Button(container, SWT.PUSH);
		browseButton.setText(Messages.ExportMarkerWizard_browse);
		browseButton.setFont(parent.getFont());
		browseButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Defaults to null when nothing has been saved yet, unlike the empty-string
				// default used to fill the field.
				String lastSelectedLocation = OclipsePlugin.getWorkspacePref("lastMarkerExportLocation", null);
				if (DialogUtil.chooseFile(Messages.ExportMarkerWizard_chooseLocation, exportLocation, lastSelectedLocation) != null) {
					// Only a browse choice is remembered; text typed by hand is not saved to the
					// preference.
					OclipsePlugin.setWorkspacePref("lastMarkerExportLocation",
					    exportLocation.getText().trim());
                }
			}
		});
	    setButtonLayoutData(browseButton);
	    // Validates the prefilled value, so a remembered path enables Finish at once.
	    setPageComplete(validatePage());
	    getWizard().getContainer().updateButtons();
	    container.pack();
		// show the page
		setControl(container);
	}
	
	public String getExportLocation() {
		return exportLocation.getText();
	}
	
	private boolean validatePage() {
		
		// Only emptiness blocks finishing: whitespace-only text passes, and the path is not
		// checked for existence.
		if (exportLocation.getText().isEmpty()) {
	        setMessage(Messages.ExportMarkerWizard_emptyLocation, IMessageProvider.WARNING);
			return false;
		}
		
		File f = new File(exportLocation.getText()); 
		// An existing regular file is still accepted, with only a warning, since the FileWriter in
		// MarkerExporter truncates it.
		if (f.isFile()) {
	        setMessage(Messages.ExportMarkerWizard_targetLocationExists, IMessageProvider.WARNING);
		}
		else {
			setMessage(Messages.ExportMarkerWizard_description);
		}
		return true;
	}
}
