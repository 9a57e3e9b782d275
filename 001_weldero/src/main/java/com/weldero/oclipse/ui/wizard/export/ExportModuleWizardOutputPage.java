/*
 * Collects the output settings for module export: a directory that is typed or picked with a
 * browse dialog, any mix of zip, tar.gz and uncompressed formats, and an include-source flag.
 * Every widget that affects completeness calls updateButtons when it changes. That makes the
 * wizard container ask isPageComplete again and enable or disable Finish. The getters read the
 * widgets live, so they work only after createControl has built them.
 */
package com.weldero.oclipse.ui.wizard.export;

import java.io.File;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ExportModuleWizardOutputPage extends WizardPage
{
	
	Composite composite;
	
	private Text outputDirText;

	private Button linuxChk;

	private Button windowsChk;

	private Button incSourceChk;

	private Button filesystemChk;

	protected ExportModuleWizardOutputPage(String pageName)
	{
		super(pageName);

		setDescription("Select export location and formats.");
		setTitle("Module Export Wizard");
	}


	@Override
	public void createControl(Composite parent)
	{
		composite = new Composite(parent, SWT.NONE);
		// Three columns: a label, a text field that grabs spare width, and a browse button; later
		// rows span columns to fit this grid.
		GridLayout layout = new GridLayout(3, false);
		
		composite.setLayout(layout);
		
		Label pickerLabel = new Label(composite, SWT.NONE);
		pickerLabel.setText("Output directory:");
		
		outputDirText = new Text(composite, SWT.SINGLE);
		outputDirText.setEditable(true);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		outputDirText.setLayoutData(data);
		outputDirText.addModifyListener(new ModifyListener() {
			@Override
            public void modifyText(ModifyEvent e) {
				// Each keystroke revalidates, so Finish turns on as soon as the text names an
				// existing directory.
				getContainer().updateButtons();
            }
		});
		
		Button pickFileButton = new Button(composite, SWT.NONE);
		pickFileButton.setText("Browse...");
		
		pickFileButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				DirectoryDialog dlg = new DirectoryDialog(composite.getShell());
				
				String result = dlg.open();
				// Null means the dialog was cancelled, and the field then keeps its old text.
				if (result != null) {
					outputDirText.setText(result);
					
					getContainer().updateButtons();
				}
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				widgetSelected(e);
			}
		});
		
		Label outputformatLabel = new Label(composite, SWT.NONE);
		outputformatLabel.setText("Output Format:");
		
		// The three format checks sit in a nested one-column composite that spans the last two
		// columns, so they stack beside the label.
		Composite platformOptions = new Composite(composite, SWT.NONE);
		GridData platOptData = new GridData();
		platOptData.horizontalSpan = 2;
		platformOptions.setLayoutData(platOptData);
		GridLayout platOptLayout = new GridLayout(1, false);
		platformOptions.setLayout(platOptLayout);
		
		windowsChk = new Button(platformOptions, SWT.CHECK);
		windowsChk.setText("Zip File (Windows)");
		windowsChk.addSelectionListener(new ButtonUpdater());
		
		linuxChk = new Button(platformOptions, SWT.CHECK);
		linuxChk.setText(".tar.gz file (Linux/Solaris)");
		linuxChk.addSelectionListener(new ButtonUpdater());
		
		filesystemChk = new Button(platformOptions, SWT.CHECK);
		filesystemChk.setText("Uncompressed");
		filesystemChk.addSelectionListener(new ButtonUpdater());
		
		// This check needs no listener, because isPageComplete does not read it.
		incSourceChk = new Button(composite, SWT.CHECK);
		incSourceChk.setText("Include source code");
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalSpan = 3;
		incSourceChk.setLayoutData(data);
		
		platformOptions.pack();
		
		setControl(composite);
	}
	
	/**
	 * Shared listener for the format checks, since any toggle can change whether at least one
	 * format is ticked.
	 */
	private class ButtonUpdater implements SelectionListener 
	{
		public void widgetSelected(SelectionEvent e)
		{
			getContainer().updateButtons();
        }
		
		@Override
		public void widgetDefaultSelected(SelectionEvent e)
		{
			widgetSelected(e);
		}
	}


	/**
	 * The page is complete only when the typed path is an existing directory and at least one format is
	 * ticked.
	 */
	public boolean isPageComplete()
	{
		File f = new File(outputDirText.getText());
		
		// A path that names a regular file, or nothing at all, fails here and keeps Finish
		// disabled.
		if (!f.isDirectory()) return false;
		
		if (!linuxChk.getSelection() && !windowsChk.getSelection() && !filesystemChk.getSelection()) return false;
		
		return true;
	}
	
	public String getOutputDir()
	{
		// Returned untrimmed, exactly as typed.
		return outputDirText.getText();
	}
	
	public boolean generateTarball()
	{
		// Reads the check labelled for Linux/Solaris, the .tar.gz option.
		return linuxChk.getSelection();
	}
	
	public boolean generateZipfile()
	{
		// Reads the check labelled Zip File (Windows).
		return windowsChk.getSelection();
	}

	public boolean generateFilesystem()
	{
		return filesystemChk.getSelection();
    }
	
	public boolean includeSourceCode()
	{
		return incSourceChk.getSelection();
	}
}
