/*
 * Wizard page where the user checks OSpaces in a tree of the OScript model, picks a destination
 * source folder and chooses whether to copy supplemental folders. createControl builds these in a
 * two-column grid and asks the controller for the default folder. The wizard reads the three
 * choices back through the getters at finish. The combo shows folder paths, and a map turns the
 * chosen path back into its folder.
 */
package com.weldero.oclipse.ui.importWizard;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.view.OScriptElementLabelProvider;
import com.weldero.oclipse.ui.view.module.ModuleViewComparator;
import com.weldero.oclipse.ui.view.module.ModuleViewContentProvider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

public class OScriptImportWizardPage extends WizardPage {
    private CheckboxTreeViewer treeViewer;
    private Combo sourceFolderCombo;
    private Button copySupplementalFoldersCheckBox;
    private OScriptImportWizardController controller;
    /**
     * Keyed by each folder's full path string as produced by the controller, which is the same
     * text shown in the combo.
     */
    private Map<String, ISourceFolder> sourceFolderMap = new HashMap<String, ISourceFolder>(); // maps strings in the combo to actual folders by name 

    public OScriptImportWizardPage(String pageName, OScriptImportWizardController controller) {
	super(pageName);
	this.controller = controller;
	setDescription("Select modules or ospaces to be imported into your source project");
	setTitle("OScript Import Wizard");
    }

    public void createControl(Composite parent) {
        HLogger.getLogger().trace("entered");
	Composite container = new Composite(parent, SWT.NONE);
	container.setFont(parent.getFont()); // use the parent's font
	initializeDialogUnits(parent);
	GridLayout layout = new GridLayout();
	// The label and the combo share a row, while the tree and the options group each span both
	// columns.
	layout.numColumns = 2;
	container.setLayout(layout);
	container.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER));
	createModulePickerControl(container);
	// When the model has no source folders the controller throws, the combo stays empty and the
	// message is shown on the page, while the rest of the page is still built.
	try {
            createDestinationSourceFolderControl(container);
	} catch (OclipseCoreException e) {
	    setErrorMessage(e.getMessage());
	}

	createOptionsGroup(container);
	container.pack();
	setControl(container);
    }

    private void createDestinationSourceFolderControl(Composite parent)
            throws OclipseCoreException {

        HLogger.getLogger().trace("entered");

        Label label = new Label(parent, SWT.NONE);
        label.setText("Destination source folder");

        sourceFolderCombo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER | SWT.V_SCROLL);

        ISourceFolder defaultSourceFolder = controller.findDefaultSourceFolder();

        // i counts the combo entries, and defaultIndex stays 0 when no folder equals the default.
        // For example, folders [/a/src, /b/src] with default /b/src select index 1.
        int i=0;
        int defaultIndex=0;
        // fill the combo with all source folders and build a lookup map from their names
        for (ISourceFolder sourceFolder: OScriptModelManager.getOScriptModel().getSourceFolders()) {
            String sourceFolderName = controller.getSourceFolderString(sourceFolder);
            sourceFolderCombo.add(sourceFolderName);
            sourceFolderMap.put(sourceFolderName, sourceFolder);
            if (sourceFolder.equals(defaultSourceFolder)) {
                defaultIndex = i;
            }
            i += 1;
        }
        sourceFolderCombo.select(defaultIndex);

        sourceFolderCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    private void createModulePickerControl(Composite parent) {
      Label label = new Label(parent, SWT.NONE);
      label.setText("OSpaces to import:");

      // Checking a parent here also checks its children, and getCheckedElements then includes
      // those parents, which the controller filters down to OSpaces.
      treeViewer = new ContainerCheckedTreeViewer(parent, SWT.V_SCROLL|SWT.BORDER);
      treeViewer.setContentProvider(new ContentProvider());
      treeViewer.setLabelProvider(new OScriptElementLabelProvider());
      treeViewer.setComparator( new ModuleViewComparator() );
      GridData gridData = new GridData(GridData.FILL_BOTH|GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL);
      gridData.horizontalSpan = 2;
      treeViewer.getTree().setLayoutData( gridData );

      // Shows the tree expanded two levels down when the input is set.
      treeViewer.setAutoExpandLevel(2);
      // The input is the whole OScript model; the ContentProvider below decides which levels
      // appear.
      treeViewer.setInput(OScriptModelManager.getOScriptModel());

      treeViewer.getTree().pack();
  }

  private void createOptionsGroup(Composite container) {
      Group optionsGroup = new Group(container, SWT.SHADOW_ETCHED_IN);
      optionsGroup.setText("Options");
      GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
      gridData.horizontalSpan = 2;
      optionsGroup.setLayoutData(gridData);
      optionsGroup.setLayout(new FillLayout());


      copySupplementalFoldersCheckBox = new Button(optionsGroup, SWT.CHECK);
      copySupplementalFoldersCheckBox.setText("Copy supplemental folders (html, support, etc.)");
      // Copying supplemental folders is on by default.
      copySupplementalFoldersCheckBox.setSelection(true);

      optionsGroup.pack();
  }

  /**
   * Adjusts the module view's tree for this page: OSpaces become leaves, so nothing below an
   * OSpace is listed or can be checked.
   */
  private class ContentProvider extends ModuleViewContentProvider {
      @Override
      public boolean hasChildren(Object element) {
	if (element instanceof IOSpace) {
	  return false;
	}
	return super.hasChildren(element);
      }

      @Override
      public Object[] getChildren(Object parentElement) {
	if (parentElement instanceof IOScriptServer) {
	  IOScriptServer server = (IOScriptServer)parentElement;
	  // The children of the server's module fragment are returned directly, so the fragment itself
	  // does not appear as a node.
	  return server.getModuleFragment().getChildren().toArray();
	}
	return super.getChildren(parentElement);
      }
  }

  /**
   *
   * @return The Source folder from the combo box.  Null if no selection.
   */
  public ISourceFolder getSourceFolder() {
	  // Reads the combo's text and maps it back to a folder; with an empty combo the map has no
	  // entries and null is returned.
	  String selectedSourceFolderName = sourceFolderCombo.getText();
	  return sourceFolderMap.get(selectedSourceFolderName);
  }

  public Object[] getCheckedItems() {
	  // May contain servers and modules as well as OSpaces.
	  return treeViewer.getCheckedElements();
  }

  public boolean getCopySupplementalFolders() {
	  return copySupplementalFoldersCheckBox.getSelection();
  }

}
