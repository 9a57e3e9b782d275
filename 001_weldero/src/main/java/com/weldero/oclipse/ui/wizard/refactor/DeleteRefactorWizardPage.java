/*
 * Builds the single page of the delete objects wizard: a tree of the objects the controller
 * collects from the selection, plus a message summing up the outcome.
 */
package com.weldero.oclipse.ui.wizard.refactor;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class DeleteRefactorWizardPage extends WizardPage {
	private Tree descendantsTree;
	private DeleteRefactorController controller;
	private IStructuredSelection selection;

	protected DeleteRefactorWizardPage(DeleteRefactorController controller,
			IStructuredSelection selection) {
		super("deleteRefactor");
		this.controller = controller;
		this.selection = selection;
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());
		initializeDialogUnits(parent);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		composite.setLayout(layout);
		composite.setLayoutData(gridData);

		descendantsTree = new Tree(composite, SWT.SINGLE);
		descendantsTree.setVisible(true);
		descendantsTree.setBounds(0, 0, 300, 300);
		descendantsTree.setLayoutData(gridData);
		// The controller fills its deletion lists during this call, so nothing is queued for
		// deletion until the page's control is created.
		int numberOfObjectsToDelete = controller.buildTreeOfObjects(
				descendantsTree, selection);

		setTitle("Delete Objects");
		// Sourceless orphans take precedence with an error; otherwise a warning appears only when
		// descendants raise the count above the number of selected items, e.g. one selected object
		// with two children gives "3 objects to be deleted".
		if (controller.includesOrphansWithoutSource()) {
			setErrorMessage("Cannot delete objects with orphans outside of source tree.");
		} else if (numberOfObjectsToDelete > selection.size()) {
			setMessage(String.format("%d objects to be deleted",
					numberOfObjectsToDelete), IMessageProvider.WARNING);
		}
		setControl(composite);
	}
}
