/*
 * Creates a named child object under the selected OSpace object. execute asks for a name and
 * refuses one the parent already uses for a child. Otherwise the element factory creates the
 * object in the parent's package, and model listeners are told that a child was added.
 */
package com.weldero.oclipse.ui.handlers.moduleexplorer;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.PackageName;
import com.weldero.oclipse.model.oscript.impl.OScriptElementFactory;
import com.weldero.oclipse.model.oscript.impl.OSpaceObject;
import com.weldero.oclipse.ui.handlers.AbstractOScriptElementHandler;

import java.text.MessageFormat;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;

public class NewObjectHandler extends AbstractOScriptElementHandler {
	@Override
	public boolean isEnabled() {
		// Enabled only with an active shell and a selected object whose OSpace is writable.
		if (activeShell == null)
			return false;
		if (!(selectedElement instanceof OSpaceObject))
			return false;
		if (((OSpaceObject) selectedElement).getOSpace().isReadOnly())
			return false;
		return true;
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		if (selectedElement instanceof OSpaceObject) {
			OSpaceObject ospaceObj = (OSpaceObject) selectedElement;
			InputDialog nameDialog = new InputDialog(activeShell, Messages.NewObject_newChildTitle, MessageFormat.format(
					Messages.NewObject_chooseName__0__, ospaceObj.getName()), "", null); //$NON-NLS-1$
			int dialogResult = nameDialog.open();
			if (dialogResult == Window.OK) {
				String objectName = nameDialog.getValue();
				// The name is checked exactly as typed, without trimming or any change of case.
				if (ospaceObj.getChildObject(objectName) == null) {
					try {
						addObject(ospaceObj, objectName);
					} catch (CoreException e) {
						OclipsePlugin.logAndShowError(e);
					}
				} else
					MessageDialog.openError(activeShell, Messages.NewObject_newChildTitle, MessageFormat.format(
							Messages.NewObject_alreadyChildOf__0____1__, objectName, ospaceObj.getName()));
			}
		}
		return null;
	}

	protected void addObject(OSpaceObject ospaceObject, String objectName) throws CoreException {
		// packageName stays null when the parent has no package, and the factory receives that
		// null.
		PackageName packageName = null;
		if (ospaceObject.getPackage() != null)
			packageName = ospaceObject.getPackage().getFullPackageName();
		OSpaceObject object = OScriptElementFactory.getInstance().createOSpaceObject(ospaceObject, objectName,
				packageName);
		// Listeners get the parent and the new child as a CHILD_ADDED event so that views can show
		// it.
		OScriptModelManager.getOScriptModel().notifyOScriptElementListeners(
				new OScriptElementChangeEvent(ospaceObject, object, OScriptElementChangeEvent.CHILD_ADDED));
	}
}
