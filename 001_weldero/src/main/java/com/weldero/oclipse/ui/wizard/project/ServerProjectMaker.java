/*
 * Creates the workspace side of a Livelink server project, named after the wizard page's project
 * name with "_server" appended, for example "Crm_server" for "Crm", and registers it with the
 * OScript model. Through the overridden AbstractProjectMaker hooks, createProjectFiles does the
 * file work in order: an ide work folder with scripts and temp subfolders, an othome folder linked
 * to the inherited livelinkDir path, a startup LXE inside it, a .p4ignore file, and then the
 * stored properties. Each helper is handed a child of one SubMonitor and calls done on it in a
 * finally block.
 */
package com.weldero.oclipse.ui.wizard.project;

import com.weldero.cside.util.FileUtils;
import com.weldero.oclipse.LivelinkProjectProperties;
import com.weldero.oclipse.OclipseConstants;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.wizard.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

public class ServerProjectMaker extends AbstractProjectMaker {

	public ServerProjectMaker(ProjectCreationPage wizardPage) {
		super(wizardPage);
	}

	@Override
	protected IPath getProjectLocation() {
		// use default
		return null;
	}

	@Override
	protected String getProjectNatureId() {
		return "com.weldero.cside.livelinkNature";
	}

	@Override
	protected String getProjectName() {
		return wizardPage.getProjectName() + "_server";
	}

	@Override
	protected void addProjectToModel() throws CoreException, IOException {
		IOScriptModel model = OScriptModelManager.getOScriptModel();
		model.addServerProject(this.project);
	}

	@Override
	protected void createProjectFiles(LivelinkProjectProperties props,
			IProgressMonitor monitor) throws CoreException, IOException {
		try {
			// Of the 100 ticks, 5 go to the folders and 30 to each of the three later steps.
			SubMonitor progress = SubMonitor.convert(monitor, 100);

			progress.subTask(Messages.ProjectCreationWizard_creatingFolders);
			// The returned name is used both for the folder and as the first entry of .p4ignore,
			// so the two stay in step.
			String folderName = FileUtils.createUniqueMemberName(project,
					"ide", null);
			IFolder ideFolder = createIdeFolder(folderName);
			progress.worked(5);

			// store the workFolder path in the LivelinkProjectProperties.
			props.setWorkFolderPath(ideFolder.getProjectRelativePath());

			IFolder othomeFolder = linkToOTHome(ideFolder, props,
					progress.newChild(30));

			createStartupLxe(othomeFolder, progress.newChild(30));

			createP4IgnoreFile(folderName, progress.newChild(30));
			// Properties are stored only after every earlier step succeeds; an exception leaves
			// them unstored, while the finally block still ends the monitor.
			props.store();
		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	/**
	 * @param folderName
	 * @throws CoreException
	 */
	private IFolder createIdeFolder(String folderName) throws CoreException {
		// The parent is created first because scripts and temp can only be made inside an existing
		// folder; create throws a CoreException if the folder already exists.
		IFolder workFolder = this.project.getFolder(folderName);
		workFolder.create(true, true, null);
		workFolder.getFolder("scripts").create(true, true, null);
		workFolder.getFolder("temp").create(true, true, null);
		return workFolder;
	}

	/**
	 * Param monitor is closed by this method.
	 * 
	 * @param monitor
	 * @throws CoreException
	 * @throws OclipseCoreException
	 */
	private IFolder linkToOTHome(IFolder workFolder,
			LivelinkProjectProperties props, IProgressMonitor monitor)
			throws OclipseCoreException, CoreException {
		try {
			SubMonitor progress = SubMonitor.convert(monitor, 100);
			progress.subTask(Messages.ProjectCreationWizard_linkingToOthome);

			// The link is made with IResource.NONE, so createLink fails if the livelinkDir
			// location does not exist on disk.
			IPath othomePath = new Path(livelinkDir);

			IFolder othomeFolder = workFolder.getFolder("othome");

			othomeFolder.createLink(othomePath, IResource.NONE,
					progress.newChild(100));

			// The OT home is recorded as a project-relative string, e.g. "ide/othome" when the
			// work folder is named "ide".
			props.setOTHome(othomeFolder.getProjectRelativePath().toString());
			return othomeFolder;
		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	/**
	 * Creates the startup LXE by copying the default one from within the Oclipse resources
	 * 
	 * @param othomeFolder
	 * @throws CoreException
	 * @throws IOException
	 */
	private void createStartupLxe(IFolder othomeFolder, IProgressMonitor monitor)
			throws CoreException, IOException {
		try {
			SubMonitor progress = SubMonitor.convert(monitor, 100);

			progress.subTask(Messages.ProjectCreationWizard_createStartupLXE);
			IFile startupLxe = othomeFolder.getFile("ide_startup.lxe");
			// Refreshing at depth zero lets the workspace see an ide_startup.lxe already on disk
			// in the linked directory, so such a file is kept and only logged rather than
			// replaced.
			startupLxe.refreshLocal(IResource.DEPTH_ZERO,
					progress.newChild(1));
			if (startupLxe.exists()) {
				OclipsePlugin
						.log(Messages.ProjectCreationWizard_usingExistingStartupLXE);
			} else {
				try (InputStream defaultStartupLxeContents = getClass()
						.getResourceAsStream(
								"/com/weldero/oclipse/vm/process/ide_startup.lxe")) {
					// A missing classpath resource is only logged as an error; no file is created
					// and no exception reaches the caller.
					if (defaultStartupLxeContents == null) {
						OclipsePlugin
								.logError(Messages.ProjectCreationWizard_lxeFileNotFound
										+ "/com/weldero/oclipse/vm/process/ide_startup.lxe");
					} else {
						startupLxe.create(defaultStartupLxeContents, true,
								progress.newChild(90));
					}
				}
			}
		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	/**
	 * Creates a .p4ignore file in the project directory unless one already
	 * exists.
	 * 
	 * @param workFolderName
	 * @throws CoreException
	 */
	private void createP4IgnoreFile(String workFolderName,
			IProgressMonitor monitor) throws CoreException {
		try {
			SubMonitor progress = SubMonitor.convert(monitor, 100);

			progress.subTask(Messages.ProjectCreationWizard_creatingP4Ignore);
			IFile p4ignore = this.project.getFile(".p4ignore");
					if (!p4ignore.exists()) {
						// Every entry, the last included, ends with the line separator; the file
						// lists itself too, and getBytes uses the platform default charset.
						String content = workFolderName + OclipseConstants.LINE_SEPARATOR
								+ ".livelink" + OclipseConstants.LINE_SEPARATOR
								+ ".project" + OclipseConstants.LINE_SEPARATOR
								+ ".p4ignore" + OclipseConstants.LINE_SEPARATOR;
						p4ignore.create(
								new ByteArrayInputStream(content.getBytes()),
								false, progress.newChild(100));
				}
		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	@Override
	protected void configureProjectProperties(LivelinkProjectProperties props) {
		// nothing to configure

	}
}
