/*
 * Shows the workspace as a checkable tree for choosing the modules to export. The top level holds
 * open projects with the OScript nature, and each project lists the modules of all its source
 * folders. ContainerCheckedTreeViewer carries a project's check down to its modules, and every
 * check change calls updateButtons so the wizard asks isPageComplete again. The wizard reads the
 * result through getCheckedModules, which keeps only module objects.
 */
package com.weldero.oclipse.ui.wizard.export;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptProject;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.impl.OScriptModule;
import com.weldero.oclipse.ui.view.OScriptElementLabelProvider;
import com.weldero.oclipse.ui.view.module.ModuleViewComparator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

public class ExportModuleWizardPickerPage extends WizardPage
{
	
	Composite container;

	private ContainerCheckedTreeViewer treeViewer;

	protected ExportModuleWizardPickerPage(String pageName)
	{
		super(pageName);
		
		setDescription("Select modules to be exported");
		setTitle("Module Export Wizard");
	}


	@Override
	public void createControl(Composite parent)
	{
		container = new Composite(parent, SWT.NONE);
		container.setFont(parent.getFont());
		initializeDialogUnits(parent);
		
		// create the desired layout for this wizard page
	    GridLayout layout = new GridLayout();
	    layout.numColumns = 2;
	    container.setLayout(layout);
	    GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
		container.setLayoutData(data);
	    
        // create the common program selection controls
        createModulePickerControl(container);
        // Must follow createModulePickerControl, because updateButtons calls isPageComplete, which
        // dereferences treeViewer.
        getWizard().getContainer().updateButtons();
        
        container.pack();
		setControl(container);
		
	}
	
	private void createModulePickerControl(Composite parent) {
		
		Label label = new Label(parent, SWT.NONE);
		label.setText("Module to Export:");

		// The container-checked viewer ties parent and child checks: ticking a project ticks its
		// modules, and a partly ticked project is shown grayed.
		treeViewer = new ContainerCheckedTreeViewer(parent, SWT.V_SCROLL | SWT.BORDER);
		treeViewer.setContentProvider(new ContentProvider());
		treeViewer.setLabelProvider(new OScriptElementLabelProvider());
        treeViewer.setComparator(new ModuleViewComparator());
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.horizontalSpan = 2;
        treeViewer.getTree().setLayoutData(gridData);
        // Level 2 expands the projects when the page opens, so their modules are visible without
        // clicking.
        treeViewer.setAutoExpandLevel(2);

        // The workspace root is the input, and getElements turns it into the filtered project
        // list.
        treeViewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
        treeViewer.getTree().pack();
        
        treeViewer.addCheckStateListener(new ICheckStateListener() {
			
			@Override
			public void checkStateChanged(CheckStateChangedEvent event)
			{
				getContainer().updateButtons();
			}
		});
    }
	
	/**
	 * Two-level content: the workspace root leads to projects and each project leads to modules,
	 * which are leaves.
	 */
	private class ContentProvider implements ITreeContentProvider {

        @Override
        public boolean hasChildren(Object element) {
        	// Projects report children even when they have no modules, so expanding one can show
        	// nothing.
        	if (element instanceof IWorkspaceRoot) return true;
        	else if (element instanceof IProject) return true;
	        return false;
        }

        @Override
        public Object[] getChildren(Object parentElement) {
        	if (parentElement instanceof IWorkspaceRoot) {
        		List<IProject> projects = new ArrayList<IProject>();
				for (IProject project : ((IWorkspaceRoot) parentElement).getProjects()) {
					try {
						// Closed projects and projects without this nature are left out; a
						// CoreException from one project is logged and the loop moves on to the
						// next.
						if (project.isOpen() && project.hasNature("com.weldero.cside.oscriptNature")){
							projects.add(project);
						}
					}
					catch (CoreException e) {
						OclipsePlugin.log(e);
					}
				}
				return projects.toArray();
        	}
        	else if (parentElement instanceof IProject) {
        		try {
					IOScriptProject project = OScriptModelManager.getOScriptModel().getProject((IProject) parentElement);
					// A project unknown to the OScript model gets no children.
					if (project == null) return new Object[0];
					List<IOScriptModule> members = new ArrayList<IOScriptModule>();
					for (ISourceFolder srcfolder : project.getSourceFolders()) {
						members.addAll(srcfolder.getModules());
					}
					// Modules from all source folders are merged into one flat list under the
					// project, not grouped by folder.
					return members.toArray();
				} catch (CoreException e) {
					OclipsePlugin.log(e);
				}
        	}
            // Reached for leaves, for unknown element types and after a logged CoreException.
            return new Object[0];
        }

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        @Override
        public Object[] getElements(Object inputElement) {
            return getChildren(inputElement);
        }

        @Override
        public Object getParent(Object element) {
            return null;
        }

    }
	
	public boolean isPageComplete()
	{
		// Any checked element counts, so a ticked project alone satisfies this even though
		// getCheckedModules keeps only modules.
		if (treeViewer.getCheckedElements().length > 0) return true;
		return false;
	}
	
	public List<OScriptModule> getCheckedModules() {
		List<OScriptModule> retval = new ArrayList<OScriptModule>();
		for (Object obj : treeViewer.getCheckedElements()) {
			// Keeps only OScriptModule instances and drops the checked project nodes that
			// getCheckedElements also returns.
			if (obj instanceof OScriptModule) retval.add((OScriptModule) obj);
		}
		return retval;
	}
}
