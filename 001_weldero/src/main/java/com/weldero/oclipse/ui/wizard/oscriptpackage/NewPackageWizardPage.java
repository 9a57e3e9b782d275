/*
 * Wizard page with three text fields (source folder, package name and parent package) whose values
 * feed NewPackageController. createControl builds the fields and leaves the page incomplete.
 * validatePage runs ordered checks on the field text, shows the first failure's message and
 * returns false, and clears the error only when every check passes. The getters read the widgets
 * directly, so they work only after createControl has run.
 */
package com.weldero.oclipse.ui.wizard.oscriptpackage;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.ui.wizard.Messages;
import com.weldero.oclipse.ui.wizard.NewOScriptElementWizardPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class NewPackageWizardPage extends NewOScriptElementWizardPage {

    public static String ID = "newPackageWizardPage";

    /**
     * Public widgets created in createControl; they stay null until then.
     */
    public Text packageParentText;
    public Text packageNameText;

    private NewPackageController controller;

    public NewPackageWizardPage(final NewPackageController controller) {
        super(ID, controller);
        this.controller = controller;
    }

    @Override
    public void setSelectedElement(final IOScriptElement selectedElement) {
        // Must be called before createControl, because createParentPackageGroup reads this field
        // when it builds the parent field.
        this.selectedElement = selectedElement;
    }

    public void createControl(final Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        composite.setFont(parent.getFont());

        initializeDialogUnits(parent);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        createSourceFolderGroup(composite);
        createPackageNameGroup(composite);
        createParentPackageGroup(composite);

        createValidationMessageGroup(composite);
        // The page starts incomplete, with no error shown before the user has typed anything.
        setPageComplete(false);
        setErrorMessage(null);
        setMessage(null);
        setControl(composite);
    }

    /**
     * Creates the package name group with text widget and label.
     * 
     * @param composite
     *            the parent composite
     */
    private void createPackageNameGroup(final Composite composite) {
        this.packageNameText = createTextGroup(composite, Messages.NewPackageWizardPage_packageName, "");
    }

    /**
     * Creates the parent package group with text widget and label.
     * 
     * @param composite
     *            the parent composite
     */
    private void createParentPackageGroup(final Composite composite) {
        String parentName = "";
        // Only a selected package prefills the parent field, with its full package name; any other
        // selection, or none, leaves it empty.
        if ((this.selectedElement != null) && (this.selectedElement instanceof IOScriptPackage)) {
            parentName = ((IOScriptPackage) this.selectedElement).getFullPackageName().toString();
        }
        this.packageParentText = createTextGroup(composite, Messages.NewPackageWizardPage_parentPackage, parentName);
    }

    @Override
    protected boolean validatePage() {
        // Format checks come first, so syntax errors are reported before the source folder and
        // model lookups are tried.
        if (!NewPackageController.validatePackageSeqmentNameFormat(getPackageName())) {
            displayErrorMessage("Package name is not well-formed: \"" + getPackageName() + "\"");
            return false;
        }
        if (!NewPackageController.validateFullPackageName(getPackageParent())) {
            displayErrorMessage("The Parent Package name is not well-formed: \"" + getPackageParent() + "\"");
            return false;
        }
        if (!validateSourceFolder()) {
            displayErrorMessage("The source folder is not valid");
            return false;
        }

        final ISourceFolder sourceFolder = getSourceFolder();
        // The OSpace that the controller derives from the parent package name must exist in the
        // chosen source folder before the parent package itself is looked up.
        if (!NewPackageController.validateOSpaceExistsInSourceFolder(sourceFolder, this.controller.getOSpaceName(getPackageParent()))) {
            displayErrorMessage("The Parent Package \"" + this.controller.getOSpaceName(getPackageParent())
                    + "\" does not exist in this source folder.");
            return false;
        }
        if (!NewPackageController.validatePackageExists(sourceFolder, getPackageParent())) {
            displayErrorMessage("Package parent refers to a non-loaded OSpace: \"" + getPackageParent() + "\"");
            return false;
        }
        clearErrorMessage();
        return true;
    }

    public String getPackageParent() {
        // Returns the raw widget text, untrimmed.
        return this.packageParentText.getText();
    }

    public String getPackageName() {
        return this.packageNameText.getText();
    }

}
