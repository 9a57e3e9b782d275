package com.weldero.oclipse.filesystem;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * The ScriptFileManager keeps track of which script is associated with which file.
 */
public class ScriptFileManager implements VMRegistry.VMRegistrationListener {

	/**
	 * Created lazily on the first getInstance call, and the constructor also registers it as a VM
	 * listener.
	 */
	private static ScriptFileManager sInstance;
	/**
	 * The files that have associated script pointers.
	 */
	private Map<IFile, Long> filesToScriptPointers;
	
	/**
	 * Returns the shared instance.
	 * @return the instance.
	 */
	public static ScriptFileManager getInstance() {
		if (sInstance == null) {
			sInstance = new ScriptFileManager();
		}
		return sInstance;
	}
	
	/**
	 * Creates a new ScriptFileManager
	 */
	private ScriptFileManager() {
	    // Registering with VMRegistry here means that removing any VM clears the associations.
	    filesToScriptPointers = new ConcurrentHashMap<IFile, Long>();
	    //Register with the VMRegistry to receive notifications
	    VMRegistry.getInstance().addVMRegistrationListener(this, null);
	}
	
	/**
	 * 
	 * Associates a script with a file.
	 * If a different script is already associated with this file, that script is
	 * deleted on the project's VM.
	 */
	public void associateScriptWithFile(IFile file, long scriptPtr) {
		// Make sure there is not an old value
		Long oldValue = filesToScriptPointers.get(file);
		// Only a positive stored pointer counts as a held script. Re-associating the same pointer
		// leaves it alive.
		if (oldValue != null && oldValue > 0L) {
			if (oldValue != scriptPtr) {
				//we need to delete the old script
				IOScriptVM remoteVM = VMRegistry.getInstance().getVM(file.getProject());
				// If the project has no VM, the old script is not deleted and is simply replaced
				// in the map.
				if(remoteVM != null) {
					try {
						remoteVM.deleteValues(new long[] {oldValue});
					} catch (RemoteException ex) {
						// The new association is still stored below even when deleting the old
						// script fails.
						VMRegistry.getInstance().checkVitality(file.getProject());
						OclipsePlugin.logError("Failed to delete old script: " + ex.getLocalizedMessage());
					}
				}
			}
		}
		synchronized(filesToScriptPointers) {
			filesToScriptPointers.put(file, scriptPtr);
		}
	}
	
	/**
	 * Gets the script pointer associated with a file, or 0 if there is none.
	 */
	public long getScriptForFile(IFile file) {
		//Handle null case
		Long retval = filesToScriptPointers.get(file);
		// An unknown file gives 0, the same "no script" value the map never holds as a real
		// script.
		if (retval == null) {
			retval = 0L;
		}
		return retval;
	}
	
	/**
	 * Clears script associations for this project
	 * @post This File Manager no longer knows about any scripts
	 */
	public void clearScriptAssociationsForProject(IProject project) {
		synchronized(filesToScriptPointers) {
			// Removes entries for every project, not only the one given, and never deletes the
			// scripts on a VM.
			filesToScriptPointers.clear();
		}
	}

	/**
	 * @see com.weldero.oclipse.vm.VMRegistry.VMRegistrationListener#vmRegistered(com.weldero.oscript.IOScriptVM, org.eclipse.core.resources.IProject)
	 */
	public void vmRegistered(IOScriptVM vm, IProject project) {
		//IGNORE
	}

	/**
	 * @see com.weldero.oclipse.vm.VMRegistry.VMRegistrationListener#vmStarted(com.weldero.oscript.IOScriptVM, org.eclipse.core.resources.IProject)
	 */
	public void vmStarted(IOScriptVM vm, IProject project) {
        //IGNORE
	}

	/**
	 * @see com.weldero.oclipse.vm.VMRegistry.VMRegistrationListener#vmRemoved(org.eclipse.core.resources.IProject)
	 */
	public void vmRemoved(IProject project) {
		// Removing any project's VM drops every stored script pointer.
		clearScriptAssociationsForProject(project);
	}	

}
