/*
 * Wizard page that collects the source folder, OSpace name and three-part version for a new
 * module, laid out in a one-column grid. validatePage checks the inputs in a fixed order using
 * static checks on NewModuleController. On the first failure it shows that check's message and
 * returns false; when all pass it clears the message. getOSpaceName and getVersion read the text
 * fields directly, so they work only after createControl has built them.
 */
package com.weldero.oclipse.ui.wizard.module;

import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.ui.wizard.Messages;
import com.weldero.oclipse.ui.wizard.NewOScriptElementWizardPage;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewModuleMainPage extends NewOScriptElementWizardPage {
	/**
	 * Indexes into versionText and defaultVersion for the major, minor and patch fields.
	 */
	public static int MAJOR_VER = 0;
	public static int MINOR_VER = 1;
	public static int PATCH_VER = 2;	
	
	/**
	 * Initial text of the fields, so the page starts at version 1.0.0.
	 */
	private String[] defaultVersion = { "1", "0", "0" };
	private Text ospaceNameText;
	private Text[] versionText = new Text[3];
	
	public NewModuleMainPage(NewModuleController controller) {
		super(Messages.NewModuleMainPage_moduleInformation, controller);
		setTitle(Messages.NewModuleMainPage_moduleInformation);
		setDescription(Messages.NewModuleMainPage_selectDetails);
		// The page starts incomplete and stays so until validation passes.
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		// create UI
		initializeDialogUnits(parent);
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// add text group components
		createSourceFolderGroup(composite);
		ospaceNameText = createTextGroup(composite, Messages.NewModuleMainPage_ospaceName, "");		
		createVersionGroup(composite);
		createValidationMessageGroup(composite);
		
		// display UI
		composite.pack();
		setControl(composite);
	}	

	private void createVersionGroup(Composite composite) {
		// create UI elements
		Composite verGroup = new Composite(composite, SWT.NONE);
		// Six columns fit the label, the three version fields and the two dot labels on one row.
		GridLayoutFactory.fillDefaults().numColumns(6).applyTo(verGroup);
		GridDataFactory.fillDefaults().hint(75, -1).applyTo(verGroup);
		Label label = new Label(verGroup, SWT.NONE);
		label.setText(Messages.NewModuleMainPage_versionNumber);
		GridData labelGridData = new GridData();
		labelGridData.widthHint = LABEL_WIDTH;
		label.setLayoutData(labelGridData);
		
		GridDataFactory gdfVerText = GridDataFactory.fillDefaults().hint(20, -1);
		for(int i = 0; i < versionText.length; i++) {
			versionText[i] = new Text(verGroup, SWT.BORDER);
			// Each key release in a version field triggers the shared modifyListener.
			versionText[i].addListener(SWT.KeyUp, modifyListener);
			versionText[i].setText(defaultVersion[i]);
			gdfVerText.applyTo(versionText[i]);
			// A dot follows only the major and minor fields, giving "1 . 0 . 0".
			if (i != PATCH_VER) {
				label = new Label(verGroup, SWT.NONE);
				label.setText(".");
			}		
		}
	}

	@Override
	public boolean validatePage() {

		// Get the text field values
		String verMajor = getVersion(MAJOR_VER);
		String verMinor = getVersion(MINOR_VER);
		String verPatch = getVersion(PATCH_VER);

		if (!validateSourceFolder()) {
			return false;
		}
		
		// Validate the module version
		if (!NewModuleController.validateModuleVersion(verMajor, verMinor, verPatch)) {
			displayErrorMessage("The Module Version " + '\"' + verMajor + "_" + verMinor + "_" + verPatch + '\"' + " is not supported");
			return false;
		}			
		
		// Get the module name from the Ospace name and validate it
		ISourceFolder sourceFolder = getSourceFolder();
		String ospaceName = getOSpaceName();
		// The OSpace name is checked here as the module name.
		if (!NewModuleController.validateModuleName(sourceFolder, ospaceName)) {
			displayErrorMessage("The module name " + '\"' + ospaceName + '\"' + " is not well-formed");
			return false;
		}
		
		// Ensure the module doesn't already exist in the source folder
		if (NewModuleController.validateModuleExistsInSourceFolder(sourceFolder, ospaceName)) {
			displayErrorMessage("The Module " + '\"' + ospaceName + '\"' + " already exists in the selected source folder");
			return false;
		}
				
		if (!NewModuleController.validateOSpaceExists(sourceFolder, ospaceName)) {
			displayErrorMessage("The Ospace " + '\"' + ospaceName + '\"' + " already exists");
			return false;
		}

		// All validation succeeded
		clearErrorMessage();
		return true;
	}

	public String getOSpaceName() {
		return ospaceNameText.getText();
	}
	
	public String getVersion(int versionType) {
		// versionType must be 0 to 2 (MAJOR_VER, MINOR_VER, PATCH_VER); any other value throws
		// ArrayIndexOutOfBoundsException.
		return versionText[versionType].getText();
	}
}
