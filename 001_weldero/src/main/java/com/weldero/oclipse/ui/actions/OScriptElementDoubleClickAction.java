/*
 * Base double-click handler for OScript elements in views. runWithEvent gets the active page, asks
 * the subclass for the selected element and sends it to a handler chosen by its runtime type.
 * Script features open in an editor, and other features open a value dialog picked by value type.
 * Space objects and plain elements go to the abstract handlers. Nothing happens when there is no
 * active page or no selection. showPropertiesView and editFeature are helpers that subclasses can
 * call.
 */
package com.weldero.oclipse.ui.actions;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.IHLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.ValueType;
import com.weldero.oclipse.ui.dialogs.BooleanFeatureDialog;
import com.weldero.oclipse.ui.dialogs.EditDateFeatureDialog;
import com.weldero.oclipse.ui.dialogs.EditFeatureDialog;
import com.weldero.oclipse.ui.editor.EditorUtility;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public abstract class OScriptElementDoubleClickAction extends Action {

	private final static IHLogger log = HLogger.getLogger();

	/**
	 * Parent shell for the feature edit dialogs opened by handleFeature.
	 */
	protected Shell fShell;

	public OScriptElementDoubleClickAction(Shell shell) {

		fShell = shell;
	}

	@Override
	public void run() {

		// Programmatic runs pass an empty Event, so they take the same path as a real double
		// click.
		runWithEvent(new Event());
	}

	/**
	 * Open an OScript element.
	 * 
	 * @see IAction#runWithEvent(Event)
	 */
	public void runWithEvent(Event event) {

		log.debug("Open OScript Element (double click): ");

		IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();

		if (page != null) {

			IOScriptElement ospaceItem = getSelectedElement();

			// Logs a null path when nothing is selected, instead of dereferencing the element.
			log.debug("Selected element is: '%s' ",
					ospaceItem != null ? ospaceItem.getPath() : null);

			if (ospaceItem != null) {

				// The checks run from the most specific type down, so the first matching branch
				// decides the handler for an element that fits more than one type.
				if (ospaceItem instanceof IScriptFeature) {

					log.debug("Handling script feature.");

					handleScript((IScriptFeature) ospaceItem);

				} else if (ospaceItem instanceof IFeature) {

					log.debug("Handling regular feature.");

					handleFeature((IFeature) ospaceItem);

				} else if (ospaceItem instanceof IOSpaceObject) {

					log.debug("Handling ospace object.");

					handleOSpaceObject((IOSpaceObject) ospaceItem);

				} else {

					log.debug("Handling element.");

					handleElement(ospaceItem);
				}

			}

		}

	}

	protected abstract IOScriptElement getSelectedElement();

	protected abstract void handleElement(IOScriptElement ospaceItem);

	protected abstract void handleOSpaceObject(IOSpaceObject ospaceItem);

	/**
	 * Opens the value dialog by default; subclasses may override this, for example to show
	 * properties instead.
	 */
	protected void handleFeature(final IFeature ospaceItem) {

		editFeature(fShell, ospaceItem);

	}

	protected void handleScript(IScriptFeature ospaceItem) {

		try {

			log.debug("Open OSpace item '%s' in editor.", ospaceItem.getPath());
			EditorUtility.openInEditor(ospaceItem, true);
		}

		catch (CoreException e) {

			// The full exception goes to the log, and the user sees only a generic message
			// pointing there.
			OclipsePlugin.log(e);
			OclipsePlugin
					.showErrorDialog("An error occurred while opening the editor. See the error log for details.");
		}

	}

	/**
	 * Finds the standard Properties view by its id and brings it to the front only if it is not
	 * already visible.
	 */
	protected void showPropertiesView() {

		final IWorkbenchPage page = OclipsePlugin.getActivePage();
		final IViewPart propertiesView = page
				.findView("org.eclipse.ui.views.PropertySheet");

		if (!page.isPartVisible(propertiesView)) {

			// Display.getCurrent is non-null only on the UI thread; from other threads the call is
			// posted asynchronously to the default display.
			if (Display.getCurrent() != null)

				page.bringToTop(propertiesView);

			else

				Display.getDefault().asyncExec(new Runnable() {

					public void run() {

						page.bringToTop(propertiesView);
					}

				});

		}

	}

	/**
	 * DATE and BOOLEAN get dedicated editors, and every other value type, UNDEFINED included, uses
	 * the generic text dialog; open() returns once the dialog closes, because JFace dialogs block
	 * on open by default.
	 */
	protected void editFeature(Shell parentShell, IFeature feature) {

		if (feature.getValueType() == ValueType.DATE) {

			new EditDateFeatureDialog(parentShell, feature).open();

		} else if (feature.getValueType() == ValueType.BOOLEAN) {

			new BooleanFeatureDialog(parentShell, feature).open();

		} else {

			new EditFeatureDialog(parentShell, feature).open();

		}

	}
}
