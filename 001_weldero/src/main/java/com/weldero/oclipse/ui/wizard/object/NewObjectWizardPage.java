/*
 * Builds the single page of the new-object wizard, with the source folder, object name, package
 * and parent fields laid out in one column. The package and parent fields have Browse buttons that
 * open search dialogs and write the chosen name back into the field. Fields can start from the
 * element selected when the wizard opened. validatePage runs the controller's static checks in a
 * fixed order and shows the first failure. The getters read the fields for the wizard's
 * getParameters.
 */
package com.weldero.oclipse.ui.wizard.object;

import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.model.oscript.PackageName;
import com.weldero.oclipse.ui.dialogs.OpenOSpaceObjectDialog;
import com.weldero.oclipse.ui.dialogs.OpenPackageDialog;
import com.weldero.oclipse.ui.util.DialogUtil;
import com.weldero.oclipse.ui.wizard.Messages;
import com.weldero.oclipse.ui.wizard.NewOScriptElementWizardPage;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class NewObjectWizardPage extends NewOScriptElementWizardPage {
    public static String ID = "newObjectPage";
    
    private Text objectNameField;
    private Text packageNameField;
    private Text parentNameField;
    private NewObjectController controller;
    
    /**
     * The controller is kept here as well as passed to the base class, so validatePage can call
     * getOSpaceName on it.
     */
    protected NewObjectWizardPage(NewObjectController controller) {
        super(ID, controller);
        this.controller = controller;
    }
    
    @Override
    public void createControl(Composite parent) {

        Composite composite = new Composite(parent, SWT.NULL);
        composite.setFont(parent.getFont());

        // Dialog units are computed from the parent's font, which was set on the composite just
        // above.
        initializeDialogUnits(parent);

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        composite.setLayout(gridLayout);

        GridData gd = new GridData(GridData.VERTICAL_ALIGN_FILL |
                GridData.GRAB_VERTICAL | GridData.FILL_HORIZONTAL);
        composite.setLayoutData(gd);

        // Groups are added top to bottom in this order, each in its own row of the one-column
        // grid.
        createSourceFolderGroup(composite);
        createObjectNameGroup(composite);
        createPackageNameGroup(composite);
        createParentNameGroup(composite);      
        createValidationMessageGroup(composite);
        
        
        // The page starts incomplete with no message shown, so Finish stays unavailable until the
        // page is marked complete.
        setPageComplete(false);
        setErrorMessage(null);
        setMessage(null);

        setControl(composite);

    }
    
    /**
     * Builds a plain text group, then widens the grid of the composite holding the text field to
     * three columns. A Browse button is added to that composite so it shares the field's row. The
     * cast requires that composite to use a GridLayout. A null listener gives a button that does
     * nothing.
     */
    protected Text createTextGroupWithBrowseButton(Composite parent, String labelText, 
            String defaultTextFieldValue, SelectionListener listener) {
        Text textField = createTextGroup(parent, labelText, defaultTextFieldValue);
        Composite widgetGroup = textField.getParent();
        
        GridLayout widgetGroupLayout = (GridLayout) widgetGroup.getLayout();
        widgetGroupLayout.numColumns = 3;
        
        Button button = new Button(widgetGroup, SWT.NONE);
        button.setText("Browse...");
        if(listener != null)
            button.addSelectionListener(listener);
        
        return textField;
    }
    
    
    private void createObjectNameGroup(Composite composite) {
        objectNameField = createTextGroup(composite, Messages.NewObjectWizardPage_objectName, "");
    }
    
    private void createPackageNameGroup(Composite composite) {
        String packageName = "";
        // The field is prefilled only when a package is selected; otherwise it starts empty.
        if(selectedElement != null && selectedElement instanceof IOScriptPackage)
            packageName = ((IOScriptPackage) selectedElement).getFullPackageName().toString();
        
        packageNameField = createTextGroupWithBrowseButton(composite, Messages.NewObjectWizardPage_package, packageName,
                new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        OpenPackageDialog packageDialog = new OpenPackageDialog(getShell());

                        // The trimmed text seeds the dialog's search. An empty field leaves the
                        // dialog's own pattern in place.
                        String defaultPattern = packageNameField.getText().trim();
                        if (!defaultPattern.isEmpty())
                            packageDialog.setInitialPattern(defaultPattern);

                        if (packageDialog.open() == Window.OK) {
                            Object[] results = packageDialog.getResult();
                            // Only the first result is used. A cancelled dialog or an empty result
                            // leaves the field unchanged.
                            if (results.length > 0) {
                                IOScriptPackage pkg = (IOScriptPackage) results[0];
                                PackageName pkgName = pkg.getFullPackageName();
                                packageNameField.setText(pkgName.toString());
                            }
                        }
                    }
                });
    }
    
    private void createParentNameGroup(Composite composite) {
        // Unlike the package group, the default here is null when no object is selected.
        String parentName = null;
        if(selectedElement != null && selectedElement instanceof IOSpaceObject)
            parentName = ((IOSpaceObject) selectedElement).getFullyQualifiedName().toString();
        
        parentNameField = createTextGroupWithBrowseButton(composite, Messages.NewObjectWizardPage_parent, parentName, 
                new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        OpenOSpaceObjectDialog openObjectDialog = new OpenOSpaceObjectDialog(getShell());

                        String defaultPattern = parentNameField.getText().trim();
                        if (!defaultPattern.isEmpty())
                            openObjectDialog.setInitialPattern(defaultPattern);

                        if (openObjectDialog.open() == Window.OK) {
                            Object[] results = openObjectDialog.getResult();
                            if (results.length > 0) {
                                IOSpaceObject obj = (IOSpaceObject) results[0];
                                // The fully qualified name is preferred, and the simple name is
                                // used only when that is null.
                                String name = obj.getName();
                                ObjectName objName = obj.getFullyQualifiedName();
                                if (objName != null)
                                    name = objName.toString();
                                parentNameField.setText(name);
                            }
                        }
                    }
                });
    }
    
    @Override
    protected boolean validatePage() {
        // Checks run in the order source folder, OSpace, package, parent, and stop at the first
        // failure with its message. A later problem therefore shows only after the earlier ones
        // are fixed.
        if(!validateSourceFolder()) {
            displayErrorMessage("The source folder is not valid");
            return false;
        }
       
        ISourceFolder sourceFolder = getSourceFolder();
        
        // The OSpace name is derived from the package field's text. An OSpace missing from this
        // source folder is reported before the package name itself is checked.
        String ospaceName = controller.getOSpaceName(getPackageName());
        if(! NewObjectController.validateOSpaceExistsInSourceFolder(sourceFolder, ospaceName)) {
            displayErrorMessage("The OSpace " + "\"" + ospaceName + "\"" + " does not exist in this source folder.");
            return false;
        }
        
        if(! NewObjectController.validatePackage(sourceFolder, getPackageName())) {
            displayErrorMessage("Package name refers to a non-loaded OSpace: \"" +
                    getPackageName() + "\"");
            return false;
        }
        
        if(! NewObjectController.validateParent(sourceFolder, getParentName())) {
            displayErrorMessage("Parent object does not exist: \"" +
                    getParentName() + "\"");
            return false;
        }
        
        // The error message is cleared before the object-name check. So a valid package and parent
        // with a blank object name make the page return false with no message shown.
        clearErrorMessage();
        
        if(! NewObjectController.validateObjectName(getObjectName())) {
            return false;
        }
        
        return true;
        
    }
    
    /**
     * Each getter reads its field through DialogUtil.getFieldValue, so the wizard gets the same
     * values that validation checked.
     */
    public String getObjectName() {
        return DialogUtil.getFieldValue(objectNameField);
    }

    public String getPackageName() {
        return DialogUtil.getFieldValue(packageNameField);
    }
    
    public String getParentName() {
        return DialogUtil.getFieldValue(parentNameField);
    }
}
