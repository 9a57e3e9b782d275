/*
 * Wizard page with source folder, module and OSpace name fields for creating an OSpace through
 * NewOSpaceController. createControl builds the fields and leaves the page incomplete.
 * validatePage checks the source folder first, then that the module exists there, then the name
 * format, then the controller's existence check, and stops at the first failure. Field values are
 * read through DialogUtil.getFieldValue.
 */
package com.weldero.oclipse.ui.wizard.ospace;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.ui.util.DialogUtil;
import com.weldero.oclipse.ui.wizard.NewOScriptElementWizardPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class NewOSpaceWizardPage extends NewOScriptElementWizardPage {

    public static String ID = "newObjectPage";

    private Text ospaceNameField;
    /**
     * Both fields are created in createControl and are read only through the getters below.
     */
    private Text moduleField;

    /**
     * Protected, so only this package and subclasses can build the page; the wizard passes in its
     * own controller.
     */
    protected NewOSpaceWizardPage(final NewOSpaceController controller) {
        super(ID, controller);
    }

    public void createControl(final Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        composite.setFont(parent.getFont());

        initializeDialogUnits(parent);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        createSourceFolderGroup(composite);
        createModuleGroup(composite);
        createOspaceNameGroup(composite);

        createValidationMessageGroup(composite);
        setPageComplete(false);
        setErrorMessage(null);
        setMessage(null);
        setControl(composite);
    }

    private void createOspaceNameGroup(final Composite composite) {
        this.ospaceNameField = createTextGroup(composite, "OSpace Name", "");
    }

    private void createModuleGroup(final Composite composite) {
        String moduleName = "";
        // Only a selected module prefills the field, using its name; any other selection leaves
        // the field empty.
        if (this.selectedElement instanceof IOScriptModule) {
            moduleName = this.selectedElement.getName();
        }
        this.moduleField = createTextGroup(composite, "Module", moduleName);
    }

    @Override
    protected boolean validatePage() {
        // An invalid source folder returns false without showing a message here, unlike the later
        // checks.
        if (!validateSourceFolder()) {
            return false;
        }
        final ISourceFolder sourceFolder = getSourceFolder();
        if (!NewOSpaceController.validateModuleExistsInSourceFolder(sourceFolder, getModule())) {
            displayErrorMessage("The Module \"" + getModule() + "\" does not exists in the selected source folder");
            return false;
        }
        if (!NewOSpaceController.validateOSpaceName(sourceFolder, getOSpaceName())) {
            displayErrorMessage("The Ospace \"" + getOSpaceName() + "\" is not well-formed");
            return false;
        }
        if (!NewOSpaceController.validateOSpaceExists(sourceFolder, getOSpaceName())) {
            displayErrorMessage("The Ospace \"" + getOSpaceName() + "\" already exists");
            return false;
        }
        clearErrorMessage();
        return true;
    }

    @Override
    public void setSelectedElement(final IOScriptElement selectedElement) {
        this.selectedElement = selectedElement;
    }

    public String getOSpaceName() {
        return DialogUtil.getFieldValue(this.ospaceNameField);
    }

    public String getModule() {
        return DialogUtil.getFieldValue(this.moduleField);
    }
}
