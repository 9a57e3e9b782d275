package com.weldero.oclipse.ui.view;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptElement;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * A set of utility functions that makes it easy to maintain
 * the state and behavior of the OScriptElementView.
 */
public class OScriptElementViewPartUtils {

	/**
	 * Constructor.
	 */
	private OScriptElementViewPartUtils() {
		
	}
	
	/**
	 * Reuses an open view if there is one, otherwise opens it. Returns null, after logging, if the
	 * view cannot be created.
	 */
	private static IOScriptElementViewPart getView(String viewPartID) {
		IOScriptElementViewPart view = null;
		IWorkbenchPage page = OclipsePlugin.getActivePage();
		// Throws ClassCastException if the ID names a view that is not an IOScriptElementViewPart.
		view = (IOScriptElementViewPart)page.findView(viewPartID);
		if (view == null) {
			try {
				view = (IOScriptElementViewPart) page.showView(viewPartID);
			} catch (PartInitException e) {
				OclipsePlugin.log(e);
			}
		}
		return view;
	}

	/**
	 * Open the element in the given view.
	 * Return immediately without blocking on the display thread.
	 * 
	 * @param viewPartID The UUID of the view to open the element in
	 * @param ospaceItem The IOSPaceItem to open
	 */
	public static void openInView(String viewPartID, IOScriptElement ospaceItem) {
		// A null element is ignored and no view is opened.
		if (ospaceItem != null) {
			final IWorkbenchPage page = OclipsePlugin.getActivePage();
			final IOScriptElementViewPart view = getView( viewPartID );
			// Checked only when assertions are enabled.
			assert view != null : "View not found in workbench: " + viewPartID;
			if (view == null)
				return;
			// Selection and focus happen later on the UI thread. This method returns before they
			// are applied.
			Display.getDefault().asyncExec( new Runnable() {
				@Override
				public void run() {
					view.setSelectedElement(ospaceItem);
					if (!page.isPartVisible( view ) )
						page.bringToTop(view);
					view.setFocus();
				}
			});
		}
	}

	

}
