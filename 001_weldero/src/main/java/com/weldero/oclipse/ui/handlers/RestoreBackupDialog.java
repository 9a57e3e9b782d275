/*
 * Dialog for picking a backup folder from the open OScript projects and restoring it.
 * createContents collects backup folders from each open project with the OScript nature and lists
 * each one as "project: folder". It also keeps a map from that label to the folder's workspace
 * path. Selecting an entry fills a tree with the backup's contents and decides whether Restore is
 * enabled. Restore, or a default selection, looks the selected labels up in the map, restores each
 * through BuildContext and closes the dialog.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.builder.BuildContext;
import com.weldero.oclipse.vm.VMRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class RestoreBackupDialog extends Dialog
{
	/**
	 * Listener on the backup list; it holds the map and widgets built in createContents so each
	 * selection can update them together.
	 */
	private final class BackupListSelectionHandler implements SelectionListener
	{
		private final Map<String, String> folderMap;
		private final Tree tree;
		private final Label warningLabel;
		private final org.eclipse.swt.widgets.List backuplist;
		private final Button ok;


		private BackupListSelectionHandler(Map<String, String> folderMap, Tree tree, Label warningLabel,
				org.eclipse.swt.widgets.List backuplist, Button ok)
		{
			this.folderMap = folderMap;
			this.tree = tree;
			this.warningLabel = warningLabel;
			this.backuplist = backuplist;
			this.ok = ok;
		}

		@Override
		public void widgetSelected(SelectionEvent e)
		{
			// Restore starts enabled whenever something is selected and the warning is cleared;
			// the checks below can only switch it off again.
			ok.setEnabled(backuplist.getSelectionCount() > 0);
			warningLabel.setText("");

			tree.removeAll();
			for (String pathName : backuplist.getSelection())
			{
				String path = folderMap.get(pathName);
				// A label with no mapped path has nothing to restore, so Restore is disabled.
				if (path == null)
				{
					ok.setEnabled(false);
				}
				else
				{
					IResource backupFolder = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
					// A folder that no longer exists in the workspace is skipped with no tree
					// items and no warning.
					if ((backupFolder == null) || !backupFolder.exists())
						continue;
					// A VM registered for the backup's project blocks the restore and shows the
					// red warning.
					if(VMRegistry.getInstance().getVM(backupFolder.getProject()) != null)
					{
						warningLabel.setText("Content Server must be shut down before restoring a backup");
						ok.setEnabled(false);
					}

					if (backupFolder instanceof IContainer)
					{
						try
						{
							// Top-level members become root items and subfolders are expanded by
							// populateTree; team-private members are included so they also appear
							// in the tree.
							for (IResource resource : ((IContainer) backupFolder).members(IContainer.INCLUDE_TEAM_PRIVATE_MEMBERS))
							{
								TreeItem rootItem = new TreeItem(tree, SWT.NONE);
								rootItem.setText(resource.getName());
								if (resource instanceof IContainer)
									populateTree(rootItem, (IContainer) resource);
							}
						}
						catch (CoreException coreException)
						{
							OclipsePlugin.log(coreException);
						}
					}
				}
			}
		}

		/**
		 * Adds one child item per member under the given item and recurses depth-first into
		 * subfolders; a CoreException propagates to widgetSelected, which logs it.
		 */
		private void populateTree(TreeItem tree, IContainer backupFolder) throws CoreException
		{
			for (IResource resource : backupFolder.members(IContainer.INCLUDE_TEAM_PRIVATE_MEMBERS))
			{
				TreeItem item = new TreeItem(tree, SWT.NONE);
				item.setText(resource.getName());
				if (resource instanceof IContainer)
					populateTree(item, (IContainer) resource);
			}
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e)
		{
			// A default selection, such as a double-click, restores and closes just like the
			// Restore button, and only when that button is enabled.
			if (!ok.isEnabled())
				return;
			for (String pathName : backuplist.getSelection())
			{
				String path = folderMap.get(pathName);
				if (path != null)
					doRestore(path);
			}
			close();
		}
	}

	protected RestoreBackupDialog(Shell parentShell)
	{
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Control createContents(Composite parentComposite)
	{
		// Overriding createContents replaces Dialog's standard area and button bar, so this
		// composite with its own Restore and Cancel buttons is the whole content.
		final Composite composite = new Composite(parentComposite, SWT.NONE);
		GridLayout layout = new GridLayout(2, true);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label instructions = new Label(composite, SWT.NONE);
		instructions.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		instructions.setText("Select the back-up to restore. All files from the back-up will be restored.");

		BuildContext context = BuildContext.getContext();
		List<IFolder> backupFolders = new ArrayList<>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
		{
			try
			{
				// Only open projects with the OScript nature are asked for backup folders; a
				// CoreException from one project is logged and the remaining projects are still
				// scanned.
				if (project.isOpen() && project.hasNature("com.weldero.cside.oscriptNature"))
					backupFolders.addAll(context.getBackupFolders(project));
			}
			catch (CoreException e)
			{
				OclipsePlugin.log(e);
			}
		}

		final org.eclipse.swt.widgets.List backuplist = new org.eclipse.swt.widgets.List(composite,
				SWT.H_SCROLL | SWT.V_SCROLL);
		final GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		// Sizes the list for 15 rows plus two borders; for example, a 17-pixel item height and a
		// 1-pixel border give 17*15 + 2 = 257.
		data.heightHint = backuplist.getItemHeight() * 15 + 2 * backuplist.getBorderWidth();
		backuplist.setLayoutData(data);

		final Tree tree = new Tree(composite, SWT.BORDER);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		final Map<String, String> folderMap = new HashMap<String, String>();
		for (IFolder backupFolder : backupFolders)
		{
			String label = new StringBuilder(backupFolder.getProject().getName()).append(": ")
					.append(backupFolder.getName()).toString();
			// The label maps back to a workspace path, which both Restore and the selection
			// handler resolve again with findMember.
			folderMap.put(label, backupFolder.getFullPath().toString());
			backuplist.add(label);
		}

		final Label warningLabel = new Label(composite, SWT.NONE);
		warningLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1));
		warningLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));

		Composite buttonBar = new Composite(composite, SWT.NONE);
		buttonBar.setLayout(new GridLayout(2, true));
		buttonBar.setLayoutData(new GridData(SWT.END, SWT.BOTTOM, true, false, 2, 1));

		final Button ok = new Button(buttonBar, SWT.PUSH);
		ok.setText("Restore");
		ok.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				for (String pathName : backuplist.getSelection())
				{
					String path = folderMap.get(pathName);
					if (path != null)
						doRestore(path);
				}
				close();
			}
		});

		ok.setEnabled(false);

		Button cancel = new Button(buttonBar, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				close();
			}
		});

		backuplist.addSelectionListener(new BackupListSelectionHandler(folderMap, tree, warningLabel, backuplist, ok));

		composite.pack();
		// The minimum shell size is the packed preferred size plus 10 pixels each way; the cast
		// holds because JFace passes the dialog's shell to createContents.
		Point minSize = composite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		((Shell) parentComposite).setMinimumSize(minSize.x + 10, minSize.y + 10);

		return composite;
	}

	/**
	 * A path that no longer resolves, or that resolves to a plain file, does nothing, and a
	 * CoreException from the restore is only logged.
	 */
	private void doRestore(String path)
	{
		IResource backupFolder = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
		if (backupFolder == null)
			return;
		if (backupFolder instanceof IContainer)
		{
			try
			{
				BuildContext.getContext().restoreOSpaces((IContainer) backupFolder);
			}
			catch (CoreException ex)
			{
				OclipsePlugin.log(ex);
			}
		}
	}
}
