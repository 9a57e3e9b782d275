/*
 * Renders one column of the globals tree as text. Each instance is bound to a column id, and
 * getText returns the variable's name or its value's string form for that column; the view creates
 * one instance per column.
 */
package com.weldero.oclipse.ui.view.globals;

import com.weldero.oclipse.model.oscript.IOScriptVariable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

public class GlobalsViewLabelProvider extends ColumnLabelProvider implements
		ILabelProvider {

	/**
	 * Column ids compared in getText. The view also passes them as column weights, which gives
	 * Value twice Name's share of the width.
	 */
	public static final int GLOBALS_COLUMN_NAME = 1;
	public static final int GLOBALS_COLUMN_VALUE = 2;

	private List<ILabelProviderListener> fListeners = new ArrayList<ILabelProviderListener>();
	/**
	 * Fixed at construction; decides which text getText returns.
	 */
	private int fColumnId;

	public GlobalsViewLabelProvider(int columnId) {
		fColumnId = columnId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ILabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	public void addListener(ILabelProviderListener listener) {
		fListeners.add(listener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ILabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	public void removeListener(ILabelProviderListener listener) {
		fListeners.remove(listener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ILabelProvider#isLabelProperty(java.lang.Object
	 * , java.lang.String)
	 */
	public boolean isLabelProperty(Object element, String property) {
		// No property change of an element requires relabelling.
		return false;
	}

	public void dispose() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
	 */
	public Image getImage(Object element) {
		// Rows carry no icons.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
	 */
	public String getText(Object element) {
		// Non-variable elements and unknown column ids leave the label null.
		String labelText = null;

		if (element instanceof IOScriptVariable) {
			switch (fColumnId) {
			case GLOBALS_COLUMN_NAME:
				labelText = ((IOScriptVariable) element).getName();
				break;
			case GLOBALS_COLUMN_VALUE:
				// The value column shows whatever the value's toString produces.
				labelText = ((IOScriptVariable) element).getValue().toString();
				break;
			}
		}

		return labelText;
	}
}
