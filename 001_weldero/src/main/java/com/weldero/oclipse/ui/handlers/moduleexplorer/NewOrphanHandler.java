/*
 * Creates an orphan of the selected OSpace object in another OSpace. execute runs three steps in
 * order and stops when a step yields null: pick a destination, choose a name, then create the
 * orphan. A destination may be any writable OSpace of the server other than the object's own. The
 * factory builds the orphan in the destination's package, listeners learn of it with the
 * destination as parent, and the orphan's OSpace is then saved.
 */
package com.weldero.oclipse.ui.handlers.moduleexplorer;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.impl.OScriptElementFactory;
import com.weldero.oclipse.model.oscript.impl.OSpace;
import com.weldero.oclipse.model.oscript.impl.OSpaceObject;
import com.weldero.oclipse.ui.handlers.AbstractOScriptElementHandler;
import com.weldero.oclipse.ui.view.OScriptElementLabelProvider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.dialogs.ListDialog;

public class NewOrphanHandler extends AbstractOScriptElementHandler {
	@Override
	public boolean isEnabled() {
		// Only an active shell and a selected OSpace object are required; the object's own OSpace
		// may be read-only here.
		if (activeShell == null)
			return false;
		if (!(selectedElement instanceof OSpaceObject))
			return false;
		return true;
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		if (selectedElement instanceof OSpaceObject) {
			OSpaceObject ospaceObj = (OSpaceObject) selectedElement;

			OSpace destinationOSpace = selectDestinationOspace(ospaceObj);
			if (destinationOSpace != null) {
				String orphanName = chooseOrphanName(ospaceObj, destinationOSpace);
				if (orphanName != null) {
					try {
						createOrphan(ospaceObj, destinationOSpace, orphanName);
					} catch (CoreException e) {
						OclipsePlugin.logAndShowError(e);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when no destination exists, when the dialog is cancelled, or when the result
	 * does not hold exactly one OSpace.
	 */
	private OSpace selectDestinationOspace(OSpaceObject ospaceObj) {
		OSpace selectedOSpace = null;
		ListDialog ospaceChooser = new ListDialog(activeShell);
		List<IOSpace> ospaces = getUnlockedOSpaces(ospaceObj);
		if (ospaces.size() > 0) {
			// Sorting uses the natural ordering of IOSpace, and the list is shown in that order.
			Collections.sort(ospaces);
			ospaceChooser.setTitle(Messages.NewObject_newOrphanTitle);
			ospaceChooser.setMessage(Messages.NewObject_newOrphanSelectDestination);
			ospaceChooser.setContentProvider(new ArrayContentProvider());
			ospaceChooser.setLabelProvider(new OScriptElementLabelProvider());
			ospaceChooser.setInput(ospaces);
			// With a single candidate it is preselected, so pressing OK alone picks it.
			if (ospaces.size() == 1)
				ospaceChooser.setInitialSelections(new Object[] { ospaces.get(0) });
			int dialogResult = ospaceChooser.open();
			if (dialogResult == Window.OK) {
				Object[] selectedOSpaces = ospaceChooser.getResult();
				if (selectedOSpaces.length == 1)
					selectedOSpace = (OSpace) selectedOSpaces[0];
			}
		} else {
			// With no candidate an information message is shown and null is returned.
			MessageDialog.openInformation(activeShell, Messages.NewObject_newOrphanTitle,
					Messages.NewObject_newOrphanNoDestination);
		}
		return selectedOSpace;
	}

	/**
	 * Walks every module of the server's module fragment, skipping the source object's own OSpace
	 * and all read-only ones; for example, OSpaces A (the source's own), B (read-only) and C yield
	 * [C].
	 */
	private List<IOSpace> getUnlockedOSpaces(OSpaceObject ospaceObj) {
		IOScriptServer server = ospaceObj.getOScriptServer();
		IOSpace parentOSpace = ospaceObj.getOSpace();
		List<IOSpace> ospaces = new ArrayList<IOSpace>();
		for (IOScriptModule module : server.getModuleFragment().getModules()) {
			for (IOSpace ospace : module.getOSpaces())
				if (!ospace.equals(parentOSpace) && !ospace.isReadOnly())
					ospaces.add(ospace);
		}
		return ospaces;
	}

	private String chooseOrphanName(OSpaceObject ospaceObj, OSpace destinationOSpace) {
		String orphanName = null;
		// The input field is prefilled with a name formatted from the source object's name.
		InputDialog dialog = new InputDialog(activeShell, MessageFormat.format(Messages.NewObject_newOrphanIn__0__,
				destinationOSpace.getName()), Messages.NewObject_newOrphanDialogBody, MessageFormat.format(
				Messages.NewObject_newOrphanName__0__, ospaceObj.getName()), null);
		int dialogResult = dialog.open();
		if (dialogResult == Window.OK) {
			orphanName = dialog.getValue();
			// A blank or whitespace-only entry falls back to the source object's name; cancelling
			// leaves orphanName null, which stops execute.
			if (orphanName.trim().equals("")) //$NON-NLS-1$
				orphanName = ospaceObj.getName();
		}
		return orphanName;
	}

	private void createOrphan(OSpaceObject ospaceObj, OSpace destinationOSpace, String orphanName)
			throws CoreException {
		// The orphan is created first, listeners are notified with the destination as parent, and
		// only then is the orphan's own OSpace saved.
		OSpaceObject orphan = OScriptElementFactory.getInstance().createOSpaceOrphan(ospaceObj,
				destinationOSpace.getFullPackageName(), orphanName);
		OScriptModelManager.getOScriptModel().notifyOScriptElementListeners(
				new OScriptElementChangeEvent(destinationOSpace, orphan, OScriptElementChangeEvent.CHILD_ADDED));
		orphan.getOSpace().save();
	}
}
