/*
 * Holds one shared instance that copies each compiled OSpace's OLL file into a timestamped backup
 * folder under the project, prunes the oldest backup folders, and restores files from a chosen
 * backup folder into the server's OTHOME folder. The folder timestamp comes from buildStart, which
 * is set by the first backup after construction or after finish(), so every backup until finish()
 * lands in the same folder. getBackupFolders is used both by pruning and by callers listing
 * restore points, and returns folders oldest first.
 */
package com.weldero.oclipse.builder;

import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.vm.VMRegistry;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * A common holding place for objects used
 * during the course of a single build.
 */
public class BuildContext {
	
	/**
	 * The single instance, created lazily by getContext().
	 */
	private static BuildContext context;
	
	/**
	 * Start time of the current build, or null between builds; it names the backup folder shared
	 * by all OSpaces backed up in that build.
	 */
	private Date buildStart;
	/**
	 * Every field is fixed-width and zero-padded, so name order of the folders matches time order.
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	/**
	 * Project-relative folder that holds one subfolder per build.
	 */
	private static final String BACKUP_PATH = "/ospacebackups";
	
	/**
	 * Because backup folder names are fixed-width digit groups, ordering by name sorts them oldest
	 * first.
	 */
	private class FolderSorter implements Comparator<IFolder> {
        @Override
        public int compare(IFolder f1, IFolder f2) {
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    }
	
	private BuildContext() {
	}
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized BuildContext getContext() {
		if(context == null) {
			context = new BuildContext();
		}
		return context;
	}
	
	/**
	 * Clearing the start time makes the next backup start a new timestamped folder.
	 */
	public void finish() {
		buildStart = null;
	}

	/**
	 * Backup the compiled ospace to the backup folder
	 */
	public void backup(IOSpace ospace) throws CoreException {
		if(ospace == null) {
			return;
		}
		// The preference value selects the case: 0 skips backups entirely, a positive value keeps
		// that many folders, and a negative value backs up without pruning.
		int maxBackups = OclipsePlugin.getDefault().getPreferenceStore().getInt("oscript.pref.maxbackuprestorepoints");
		IContainer sourceFolder = ospace.getFolder().getProject();
		if(maxBackups != 0) {
			IFolder backupFolder = getBackupFolder(sourceFolder);
			IFile ollLocation = ospace.getOLLFile();
			IFolder otHome = ospace.getOScriptServer().getOTHOMEFolder();
			// The backup mirrors the OLL's position under OTHOME, so restoreOSpaces can map a
			// backup file back by the same relative path.
			IPath relativePath = ollLocation.getLocation().makeRelativeTo(otHome.getLocation());
			IPath destination = backupFolder.getFile(relativePath).getFullPath();
			// Intermediate folders must exist before copy() can place the file.
			createFolders(backupFolder.getFile(relativePath));
			// Refreshing first makes exists() reflect the file on disk, which may have changed
			// without the workspace knowing.
			ollLocation.refreshLocal(IResource.DEPTH_ZERO, null);
			if(ollLocation.exists()) {
				// FORCE copies even if the resource is out of sync with the file system; DERIVED
				// marks the copy as derived.
				ollLocation.copy(destination, IResource.FORCE | IResource.DERIVED, null);
			}
			if(maxBackups > 0) {
				cleanupBackupFolders(sourceFolder, maxBackups);
			}
		}
	}
	
	/**
	 * Creates the missing ancestor folders of destination, not destination itself, recursing so
	 * parents are created before children; it stops at a parent that is not a folder, such as the
	 * project.
	 */
	private void createFolders(IResource destination) throws CoreException {
		if (destination.exists()) {
			return;
		}
		if(!(destination.getParent() instanceof IFolder)) {
			return;
		}
		IFolder parent = (IFolder) destination.getParent();
		if(!parent.exists()) {
			// The recursive call on parent creates the grandparent chain before parent itself is
			// created.
			if(!parent.getParent().exists()) {
				createFolders(parent);
			}
			parent.create(true, true, null);
		}
	}
	
	/**
	 * Get the timestamped backup folder of the current build, creating it if needed
	 */
	private IFolder getBackupFolder(IContainer sourceFolder) throws CoreException {
		IFolder backupsFolder = sourceFolder.getFolder(new Path(BACKUP_PATH));
		if(!backupsFolder.exists()) {
			backupsFolder.create(IResource.DERIVED | IResource.FORCE, true, null);
		}
		// Fixed on first use so that all OSpaces backed up in one build share one folder.
		if(buildStart == null) {
			buildStart = new Date();
		}
		IFolder backupFolder = backupsFolder.getFolder(dateFormatter.format(buildStart));
		if(!backupFolder.exists()) {
			backupFolder.create(IResource.DERIVED | IResource.FORCE, true, null);
		}
		return backupFolder;
	}
	
	/**
	 * Remove old backups
	 */
	private void cleanupBackupFolders(IContainer sourceFolder, int maxBackupCount) {
		List<IFolder> backupFolders = getBackupFolders(sourceFolder);
		// Example: with 7 folders and a maximum of 5, subList(0, 2) selects the two oldest, since
		// the list is sorted oldest first.
		if(backupFolders.size() > maxBackupCount) {
    		backupFolders.subList(0, backupFolders.size()- maxBackupCount).forEach(folder  -> {
    			try {
    				// Each deletion runs as its own workspace operation; a failure is logged and
    				// the loop moves on to the next folder.
    				ResourcesPlugin.getWorkspace().run(monitor -> {
    					folder.delete(true, monitor);
    				}, null);
    			}
				catch (CoreException e) {
					OclipsePlugin.logError(MessageFormat.format(Messages.Build_BackupFolder_Failed_to_delete__0__, folder.getFullPath().toString()), e);
				}
    		});
    	}
	}
	
	/**
	 * Find the folders containing backups
	 */
	public List<IFolder> getBackupFolders(IContainer sourceFolder) {
		ArrayList<IFolder> folders = new ArrayList<IFolder>();
		IFolder backupsFolder = sourceFolder.getFolder(new Path(BACKUP_PATH));
		if(!backupsFolder.exists()) {
			return folders;
		}
		try {
			for(IResource member : backupsFolder.members(IContainer.INCLUDE_TEAM_PRIVATE_MEMBERS)) {
				// The pattern filters by shape, and the parse then drops names that fail to parse;
				// other folders and files are ignored.
				if(member instanceof IFolder && member.getName().matches("\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}")) { //$NON-NLS-1$
					try {
						dateFormatter.parse(member.getName());
						folders.add((IFolder)member);
					}
					catch(ParseException ex) {
					}
				}
			}
		}
		catch (CoreException e) {
			OclipsePlugin.log(e);
		}
		// Oldest first, which cleanupBackupFolders relies on to pick what to delete.
		Collections.sort(folders, new FolderSorter());
		return folders;
	}
	
	/**
	 * Restores ospaces from compiled directory
	 */
	public void restoreOSpaces(final IContainer backupFolder) throws CoreException {
		// Refresh so the visitor sees backup files as they are on disk.
		backupFolder.refreshLocal(IResource.DEPTH_INFINITE, null);
		// Restore is refused while a VM is still registered for the project.
		if(VMRegistry.getInstance().getVM(backupFolder.getProject()) != null) {
			throw  new OclipseCoreException("VM must be shut down before performing restore"); //$NON-NLS-1$
		}

		final IOScriptServer server = OScriptModelManager.getOScriptServer(backupFolder.getProject());
		
		IResourceVisitor resourceVisitor = new IResourceVisitor() {

			@Override
			public boolean visit(IResource resource) throws CoreException {
				if(!(resource instanceof IFile)) {
					return true;
				}
				// A path relative to the backup folder resolves to the same place under OTHOME,
				// reversing the mapping done in backup().
				IPath ollLocation = resource.getFullPath().makeRelativeTo(backupFolder.getFullPath());
				IFile destination = server.getOTHOMEFolder().getFile(ollLocation);
				// Only a result of 1 ("No") skips the file; any other result goes on to copy it.
				if( !destination.exists()) {
					MessageDialog dialog = new MessageDialog(null, "Create new file?", null, //$NON-NLS-1$
							"The file " + ollLocation + " doesn't exist on the server. Create the file?", //$NON-NLS-1$ //$NON-NLS-2$
							MessageDialog.QUESTION, new String[] {"Yes", "No"}, 0); //$NON-NLS-1$ //$NON-NLS-2$
					int result = dialog.open();
					if(result == 1) {
						return false;
					}
				}
				try {
					// The existing file is deleted first because copy() fails when the target
					// exists; a failure is logged and the visit continues.
					destination.delete(true, null);
					resource.copy(destination.getFullPath(), true, null);
				}
				catch (CoreException ex) {
					OclipsePlugin.log(ex);
				}
				return true;
			}
			
		};
		// Walks the whole backup tree, including team-private members.
		backupFolder.accept(resourceVisitor, IResource.DEPTH_INFINITE, IContainer.INCLUDE_TEAM_PRIVATE_MEMBERS);
	}
	
}
