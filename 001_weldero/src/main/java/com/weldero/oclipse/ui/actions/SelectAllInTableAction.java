package com.weldero.oclipse.ui.actions;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TableViewer;

/**
 * Action for handling the view standard select all.
 * 
 */
public class SelectAllInTableAction extends Action {
	private TableViewer fViewer;

	public SelectAllInTableAction(TableViewer viewer) {
		super("selectAll"); //$NON-NLS-1$
		setText("Select A&ll"); //$NON-NLS-1$
		setToolTipText("Select All"); //$NON-NLS-1$
		Assert.isNotNull(viewer);
		fViewer = viewer;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		fViewer.getTable().selectAll();
		// Selecting on the SWT table alone does not notify viewer listeners. Setting the viewer's
		// selection again fires a change that carries every row.
		fViewer.setSelection(fViewer.getSelection());
	}
}
