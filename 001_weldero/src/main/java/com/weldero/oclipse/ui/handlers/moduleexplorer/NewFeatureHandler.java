/*
 * Adds a feature to the selected OSpace object when its OSpace is writable. The command's type
 * parameter picks the default value and the suggested name, which the user confirms or edits in an
 * input dialog. A new name creates the feature through OScriptElementFactory, sends CHILD_ADDED
 * with the object as parent and saves the OSpace. An existing name shows an error and creates
 * nothing.
 */
package com.weldero.oclipse.ui.handlers.moduleexplorer;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.impl.Feature;
import com.weldero.oclipse.model.oscript.impl.OScriptElementFactory;
import com.weldero.oclipse.model.oscript.impl.OSpaceObject;
import com.weldero.oclipse.ui.handlers.AbstractOScriptElementHandler;

import java.text.MessageFormat;
import java.util.Calendar;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;

public class NewFeatureHandler extends AbstractOScriptElementHandler {

	@Override
	public boolean isEnabled() {
		// Local checks
		if (activeShell == null) {
			return false;
		}

		if (!(selectedElement instanceof OSpaceObject)) {
			return false;
		}

		// A read-only OSpace disables the command, because the new feature would have to be saved
		// into it.
		if (((OSpaceObject) selectedElement).getOSpace().isReadOnly()) {
			return false;
		}

		return true;
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {

			if (selectedElement instanceof OSpaceObject) {
				OSpaceObject ospaceObj = (OSpaceObject) selectedElement;
				String type = event.getParameter("com.weldero.oclipse.ui.commands.NewFeature.type");

				// The default value is worked out before the dialog opens, so it depends only on
				// the type and not on the chosen name.
				String defaultValue = getDefaultValue(type);
				String featureName = getFeatureName(type);
				// Null means the dialog was cancelled, so nothing is created.
				if (featureName != null) {
					if (ospaceObj.getFeature(featureName) == null) {
						Feature feature = OScriptElementFactory.getInstance().createFeature(ospaceObj,
								featureName, defaultValue);

						/**
						 * Notify the model that we have created a Feature.
						 */
						OScriptModelManager
								.getOScriptModel()
								.notifyOScriptElementListeners(
										new OScriptElementChangeEvent(ospaceObj, feature,
												OScriptElementChangeEvent.CHILD_ADDED));

						// Saving follows the notification, so listeners see the new feature even
						// if the save then throws CoreException.
						feature.getOwningObject().getOSpace().save();

					} else {
						MessageDialog.openError(activeShell, Messages.NewFeature_dialogTitle, MessageFormat.format(
								Messages.NewFeature_alreadyExists__0____1__, new Object[] { featureName,
										ospaceObj.getName() }));
					}
				}
			}
		} catch (CoreException e) {
			OclipsePlugin.logAndShowError(e);
		}

		return null;
	}

	private String getDefaultValue(String type) {

		// This value is kept for dynamic and for any type not matched below.
		String defaultValue = "?";
		if (type.equalsIgnoreCase("boolean")) {
			defaultValue = "true";

		} else if (type.equalsIgnoreCase("date")) {
			Calendar cal = Calendar.getInstance();
			StringBuilder sb = new StringBuilder();
			sb.append("D/");
			sb.append(cal.get(Calendar.YEAR));
			sb.append("/");
			sb.append(cal.get(Calendar.MONTH) + 1); // months are zero-based
			sb.append("/");
			sb.append(cal.get(Calendar.DATE));
			sb.append(":");
			// Fields are appended without zero padding, so a time of 9:05:07 comes out as 9:5:7.
			sb.append(cal.get(Calendar.HOUR_OF_DAY));
			sb.append(":");
			sb.append(cal.get(Calendar.MINUTE));
			sb.append(":");
			sb.append(cal.get(Calendar.SECOND));
			defaultValue = sb.toString();

		} else if (type.equalsIgnoreCase("dynamic")) {
			// dynamic keeps the default value

		} else if (type.equalsIgnoreCase("number")) {
			defaultValue = "0";

		} else if (type.equalsIgnoreCase("list")) {
			defaultValue = "{}";

		} else if (type.equalsIgnoreCase("script")) {
			defaultValue = "<LL:Script><></LL:Script>";

		} else if (type.equalsIgnoreCase("string")) {
			defaultValue = "''";
		}

		return defaultValue;
	}

	private String getFeatureName(String type) {

		// The suggested name puts fNew in front of the type with its first letter upper-cased, so
		// the type number gives fNewNumber.
		InputDialog dialog = new InputDialog(activeShell, Messages.NewFeature_dialogTitle, Messages.NewFeature_dialogBody,
				//
				// Make up a name by capitalizing the first letter of the type
				new StringBuilder("fNew").append(type.substring(0, 1).toUpperCase()).append(type.substring(1))
						.toString(), null);

		int dialogResult = dialog.open();
		if (dialogResult == InputDialog.OK) {
			return dialog.getValue();
		}

		return null;
	}
}
