/*
 * Property page with one checkbox controlling whether the JVM loads on startup for the OScript
 * server's project. createContents reads the stored flag from LivelinkProjectProperties into
 * fDoLoadJVM, the checkbox listener keeps that field in step with the box, and performOk writes it
 * back and stores it. Restore Defaults only unchecks the box and sets a flag, and performOk then
 * forces the value to false. I/O failures on read or write are logged and shown to the user, not
 * rethrown.
 */
package com.weldero.oclipse.ui.properties;

import com.weldero.oclipse.LivelinkProjectProperties;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptServer;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

public class OscriptEnvironmentPropertyPage extends PropertyPage implements IWorkbenchPropertyPage {
    private Button fLoadJVM;
    /**
     * Current choice. Stays false if reading the stored properties failed.
     */
    private boolean fDoLoadJVM;
    /**
     * Set by performDefaults, cleared by any checkbox selection, and checked in performOk.
     */
    private boolean fRestoredFromDefault = false;

    private IOScriptServer fOScriptServer;

    @Override
    public void createControl(Composite parent) {
	setDescription("Configure the OScript specific environment settings. ");
	super.createControl(parent);
    }

    protected Control createContents(Composite parent) {
	Composite panel;
	GridLayout layout;

	panel = new Composite(parent, SWT.NONE);
	layout = new GridLayout();

	// The page's element must be an IOScriptServer, or this cast throws ClassCastException.
	fOScriptServer = (IOScriptServer) getElement();
	try {
	    // Must run before createLoadJVM so the checkbox starts with the stored value.
	    fDoLoadJVM = LivelinkProjectProperties.getInstance(fOScriptServer.getEclipseProject()).isLoadJVM();
	} catch (IOException e) {
	    OclipsePlugin.logAndShowError(String.format("Unable to get the JavaVM Load status: %s", e.getMessage()), e);
	}

	layout.marginHeight = 0;
	layout.marginWidth = 0;
	layout.horizontalSpacing = 1;
	layout.numColumns = 1;

	panel.setLayout(layout);

	createLoadJVM(panel);

	return panel;

    }

    private void createLoadJVM(Composite panel) {

	fLoadJVM = new Button(panel, SWT.CHECK);
	fLoadJVM.setText("Load JVM on startup.");
	fLoadJVM.setSelection(fDoLoadJVM);

	fLoadJVM.addSelectionListener(new SelectionListener() {

	    @Override
	    public void widgetSelected(SelectionEvent se) {
		// Clearing the flag lets a click made after Restore Defaults take effect.
		fRestoredFromDefault = false;
		fDoLoadJVM = ((Button) se.getSource()).getSelection();
	    }

	    @Override
	    public void widgetDefaultSelected(SelectionEvent se) {
		fRestoredFromDefault = false;
		fDoLoadJVM = ((Button) se.getSource()).getSelection();
	    }
	});

    }

    @Override
    public boolean performOk() {
	try {
	    if (fRestoredFromDefault) {
		// performDefaults only changes the widget, so the default of false is applied to the field
		// here.
		fDoLoadJVM = false;
	    }
	    LivelinkProjectProperties props = LivelinkProjectProperties.getInstance(fOScriptServer.getEclipseProject());
	    props.setIsLoadJVM(fDoLoadJVM);
	    props.store();
	} catch (IOException e) {
	    OclipsePlugin.logAndShowError(String.format("Unable to set the JavaVM Load status: %s", e.getMessage()), e);
	}
	// Returns true even when storing failed, so the dialog still closes.
	return true;
    }

    @Override
    public void performDefaults() {
	fRestoredFromDefault = true;
	// A programmatic setSelection does not fire SWT selection events, so the listener does not
	// clear fRestoredFromDefault.
	fLoadJVM.setSelection(false);
    }

}
