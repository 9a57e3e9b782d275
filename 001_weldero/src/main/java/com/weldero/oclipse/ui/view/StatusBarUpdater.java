package com.weldero.oclipse.ui.view;

import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IScriptFeature;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * This class ensures that the status bar reflects the current selection in
 * the part it listens to. It is intended to be added as selection listener
 * to an <code>ISelectionProvider</code>.
 * A single selected <code>IOScriptElement</code> is shown by its display path,
 * and non-script features additionally by their value.
 * 
 * 
 */
public class StatusBarUpdater implements ISelectionChangedListener {

	private IStatusLineManager fStatusLineManager;

	/**
	 * Creates a new status bar updater that updates the given status line
	 * manager.
	 * 
	 * @param statusLineManager the status line manager
	 */
	public StatusBarUpdater(IStatusLineManager statusLineManager) {
		fStatusLineManager = statusLineManager;
	}

	/**
	 * Method selectionChanged.
	 * 
	 * @param event SelectionChangedEvent
	 */
	@Override
	public void selectionChanged( SelectionChangedEvent event ) {
		String statusBarMessage = formatMessage( event.getSelection() );
		fStatusLineManager.setMessage( statusBarMessage );
	}
	
	/**
	 * Formats a message as given by the selection.
	 * 
	 * @param sel
	 *            the selection
	 * @return the formatted message
	 */
	protected String formatMessage( ISelection sel ) {
		// The empty string clears the status line for empty, multiple or non-element selections.
		String result = "";

		if ( sel instanceof IStructuredSelection ) {
			if ( !sel.isEmpty() ) {
				IStructuredSelection selection = (IStructuredSelection) sel;
				int nElements = selection.size();
				// Only a single selection is described.
				if ( nElements == 1 ) {
					Object firstElement = selection.getFirstElement();
					if ( firstElement instanceof IOScriptElement ) {
						result = formatOSpaceItemMessage( (IOScriptElement) firstElement );

					} 
				} 
			}
		}
		return result;
	}

	private String formatOSpaceItemMessage( IOScriptElement item ) {
		String message = item.getDisplayPath( false );
		// Script features show only their path. Other features also show their value.
		if ( item instanceof IFeature && !(item instanceof IScriptFeature) ) {
			String stringValue = ((IFeature) item).getValue();
			// Keeps the value at 80 characters at most. A 100-character value becomes its first 77
			// characters plus "...".
			if ( stringValue.length() > 80 )
				stringValue = stringValue.substring( 0, 77 ) + "...";
			message += "  -  " + stringValue;
		}

		return message;
	}
}
