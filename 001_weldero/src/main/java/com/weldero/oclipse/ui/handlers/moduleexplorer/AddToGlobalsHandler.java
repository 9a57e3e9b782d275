/*
 * Adds an entry for the selected object to its ospace's globals object. The feature is named after
 * the object's name with whitespace stripped, and its value is the object's ID string. If a
 * feature with that name exists, the user is asked first. Listeners are notified and the ospace is
 * saved.
 */
package com.weldero.oclipse.ui.handlers.moduleexplorer;

import com.weldero.cside.util.StringUtils;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.impl.OScriptElementFactory;
import com.weldero.oclipse.model.oscript.impl.OSpaceObject;
import com.weldero.oclipse.ui.handlers.AbstractOScriptElementHandler;

import java.text.MessageFormat;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;

public class AddToGlobalsHandler extends AbstractOScriptElementHandler {

	@Override
	public boolean isEnabled() {
		if(! (selectedElement instanceof OSpaceObject))return false;
		if(activeShell == null) return false;
		return true;
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		if(selectedElement instanceof OSpaceObject){
			OSpaceObject ospaceObj = (OSpaceObject)selectedElement;
			OSpaceObject globalsObj = (OSpaceObject)ospaceObj.getOSpace().getGlobalsObject();

			// With no globals object, the command does nothing and says nothing.
			if(globalsObj != null){
				String globalFeatureName=StringUtils.stripWhiteSpace(ospaceObj.getName());
				IFeature feature = globalsObj.getFeature(globalFeatureName);

				boolean okToCreate=false;
				
				// An existing feature is replaced only after the user confirms; declining leaves
				// the globals object unchanged.
				if(feature!=null){
					okToCreate=MessageDialog.openQuestion(activeShell, 
							Messages.AddToGlobals_dialogTitle,MessageFormat.format(Messages.AddToGlobals_dialogBody__0__,globalFeatureName));
				}else{
					okToCreate=true;
				}
				if(okToCreate){
					try {
						feature = OScriptElementFactory.getInstance().createFeature(globalsObj, globalFeatureName, ospaceObj.getID().toString());
						// Listeners hear of the new feature before the save, so they are already
						// notified if the save then fails. A CoreException from creating or saving
						// is logged and shown to the user.
						OScriptModelManager.getOScriptModel().notifyOScriptElementListeners(new OScriptElementChangeEvent(globalsObj, feature, OScriptElementChangeEvent.CHILD_ADDED));
						globalsObj.getOSpace().save();
					} catch (CoreException e) {
						OclipsePlugin.logAndShowError(Messages.AddToGlobals_error, e);
					}
				}
			}
		}
		
		
		return null;
	}

}
