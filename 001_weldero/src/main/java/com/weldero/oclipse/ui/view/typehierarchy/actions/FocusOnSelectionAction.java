/*
 * Focuses an object hierarchy view on the single element selected in that view's own site. The
 * owner first calls canActionBeAdded, which both tests the current selection and rewrites the
 * label to name the element. run then reads the selection again and hands it to setInputElement,
 * so it acts on the selection at click time.
 */
package com.weldero.oclipse.ui.view.typehierarchy.actions;

import com.weldero.oclipse.Messages;
import com.weldero.oclipse.OclipseUtils;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.ui.view.typehierarchy.ObjectHierarchyViewPart;

import java.text.MessageFormat;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;

public class FocusOnSelectionAction extends Action {

	private ObjectHierarchyViewPart fViewPart;

	public FocusOnSelectionAction(ObjectHierarchyViewPart part) {
		super(Messages.getString("Foc_us_On___")); //$NON-NLS-1$
		setDescription(Messages
				.getString("Focus_the_Object_Hierarchy_on_a_New_Object")); //$NON-NLS-1$
		setToolTipText(Messages
				.getString("Focus_the_Object_Hierarchy_on_a_new_object")); //$NON-NLS-1$
		fViewPart = part;
	}

	/**
	 * Returns null when the site has no selection provider, and callers pass that straight to
	 * getSingleElement.
	 */
	private ISelection getSelection() {
		ISelection result = null;
		ISelectionProvider provider = fViewPart.getSite()
				.getSelectionProvider();
		if (provider != null) {
			result = provider.getSelection();
		}

		return result;
	}
	
	@Override
	public void run() {
		Object element = OclipseUtils.getSingleElement(getSelection());
		// Anything other than an IOScriptElement is ignored, leaving the view's input unchanged.
		if (element instanceof IOScriptElement) {
			fViewPart.setInputElement((IOScriptElement) element);
		}
	}
	
	public boolean canActionBeAdded() {
		boolean result = false;

		Object element = OclipseUtils.getSingleElement(getSelection());

		// is the element valid?
		if (element instanceof IOScriptElement) {
			IOScriptElement type = (IOScriptElement) element;
			setText(MessageFormat.format(Messages.getString("Fo_cus_On_0"), //$NON-NLS-1$
					type.getName())); //$NON-NLS-1$
			result = true;
		}
		return result;
	}
}
