package com.weldero.oclipse.ui.navigator.actions;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.OclipseUtils;
import com.weldero.oclipse.builder.BuildContext;
import com.weldero.oclipse.builder.oscript.OLLCompiler;
import com.weldero.oclipse.builder.oscript.TypeDigest;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.navigator.AbstractNavigatorAction;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;

import java.text.MessageFormat;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Force a rebuild of an OSpace by compiling its source to OScript
 */
@SuppressWarnings("restriction")
public class ForceBuildOSpace extends AbstractNavigatorAction
{
    /**
     * Every visibility, enablement and run check reads the current selection again from this
     * provider.
     */
    private ISelectionProvider selectionProvider;

	/**
	 * Set by isValidSelection and isVMAvailable whenever the selection is a folder; the build job
	 * reads it after checking the selection again.
	 */
	private IFolder ospaceFolder;

    /**
     * Set by doesFolderContainOSpaceSource; the build job compiles against this module.
     */
    private IOScriptModule module;

	/**
	 * Set in getSelection only when the single selected element is a folder, so otherwise it keeps
	 * the value from the last folder selection.
	 */
	private IOScriptServer server;

    public ForceBuildOSpace(IWorkbenchPage page, ISelectionProvider selectionProvider)
    {
        setText(Messages.BuildOSpace);
        setImageDescriptor(OclipsePlugin.getImageDescriptor("icons/ospace.gif")); //$NON-NLS-1$

        this.selectionProvider = selectionProvider;
    }
    
    /**
     * Visibility depends on the folder holding OScript source and enablement on the VM, so the
     * action can be shown but disabled while the VM is stopped.
     */
    @Override
    public boolean isVisible()
    {
        return isValidSelection();
    }

    @Override
    public boolean isEnabled()
    {
        return isVMAvailable();
    }

	/**
	 * Gets the single selected element; for a folder, also looks up the server
	 * of its project.
	 * 
	 * @return the selected element, false if the selection is empty or holds
	 *         more than one element, or null without a selection provider.
	 */
	private Object getSelection()
    {
    	if (selectionProvider != null)
        {
            ISelection selection = selectionProvider.getSelection();
            if (selection.isEmpty())
            {
                return false;
            }

            // Only a single selected element is supported
            IStructuredSelection ss = (IStructuredSelection) selection;
            if (ss.size() != 1)
            {
                return false;
            }
            Object selectedObject = ss.getFirstElement();
            // The server is looked up here so isVMAvailable and isValidSelection can test it right
            // after calling this method.
            if (selectedObject instanceof IFolder) {
            	server = OScriptModelManager.getOScriptServer(((IFolder) selectedObject).getProject());
            }

        	return selectedObject;
        }
    	return null;
    }
    
	/**
	 * Return true if a VM for the selection exists, is in the STARTED state, and 
	 * is available.
	 */
	private boolean isVMAvailable()
	{
		Object selectedObject = getSelection();
        if (selectedObject instanceof IFolder)
        {
        	ospaceFolder = (IFolder) selectedObject;
        	
        	if (server == null) {
        		return false;
        	}
        	// The VM is looked up by the server's Eclipse project.
        	IOScriptVM vm = VMRegistry.getInstance().getVM(server.getEclipseProject());
        	if (vm == null)
            {
                return false;
            }
            // The VM must be both STARTED and available for the project; either one alone leaves
            // the action disabled.
            if (VMRegistry.getInstance().getStatus(vm) == VMRegistry.VMStatus.STARTED
             && VMRegistry.getInstance().isAvailable(server.getEclipseProject()))
            {
                return true;
            }
        }
        return false;
	}
	
	/**
	 * Return true if the selection is a folder of a project with a server, and
	 * contains oscript source files.
	 */
	private boolean isValidSelection()
	{
		Object selectedObject = getSelection();
        if (selectedObject instanceof IFolder)
        {
        	ospaceFolder = (IFolder) selectedObject;
        	
        	if (server == null) {
        		return false;
        	}
        	return doesFolderContainOSpaceSource(ospaceFolder);
        }
        return false;
	}

	/**
	 * Checks whether the folder is an O-space, or a folder directly below a
	 * module that holds .os files or subfolders with OScript source. Also
	 * remembers the owning module.
	 */
	private boolean doesFolderContainOSpaceSource(IFolder ospaceFolder)
	{
		IOScriptModel model = OScriptModelManager.getOScriptModel();
		IOScriptElement folderElement = model.getRelatedElement(ospaceFolder);
		// A folder the model already knows as an O-space counts as source without scanning its
		// members.
		if (folderElement instanceof IOSpace)
		{
			IOSpace ospaceElement = (IOSpace) folderElement;
			module = ospaceElement.getModule();
			return true;
		}

		// Otherwise the folder qualifies only when its parent is a module.
		IContainer moduleFolder = ospaceFolder.getParent();
		IOScriptElement moduleElement = model.getRelatedElement(moduleFolder);
		if (moduleElement instanceof IOScriptModule)
		{
            module = (IOScriptModule) moduleElement;
			try
			{
				// The scan stops at the first .os file or the first subfolder with OScript source;
				// an empty folder yields false.
				for (IResource member : ospaceFolder.members())
				{
					if (member instanceof IFile)
					{
						// The extension match is case-sensitive, and a file without an extension
						// never matches.
						if ("os".equals(((IFile) member).getFileExtension())) //$NON-NLS-1$
						{
							return true;
						}
					}
					if (member instanceof IFolder)
					{
						if (OclipseUtils.folderHasOSrc((IFolder) member))
						{
							return true;
						}
					}
				}
			}
			catch (CoreException e)
			{
				// A failure to list members is logged and treated as having no source, so the
				// action stays hidden.
				OclipsePlugin.logError(
						MessageFormat.format(Messages.BuildOSpace_failedToListMembers__0__,
										ospaceFolder.getName()),
						e);
			}
		}

		return false;
	}

	/**
	 * Force a build by deleting problem markers, and performing a compile the
	 * .os code in the O-space.
	 */
    public void run()
    {
		// The selection may have changed since the menu was shown, so it is checked again here on
		// the UI thread; this also updates ospaceFolder and module, which the job uses as copies.
		final boolean validSelection = isValidSelection();
		final IFolder folder = ospaceFolder;
		final IOScriptModule buildModule = module;
		// Parsing and compiling run in a background job so the UI thread is not held.
		Job job = new Job("Force Build OSpace") //$NON-NLS-1$
		{

			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				TypeDigest typeDigest = null;
				try
				{
					// The selection was checked on the UI thread before the job was scheduled.
					if (!validSelection)
					{
						return new Status(IStatus.ERROR, OclipsePlugin.getID(),
								MessageFormat.format(Messages.BuildOSpace_noSourceFolder__0__,
													folder.getName()));
					}
					
					String ospaceName = folder.getName();

					// Work is split 10 for marker removal, 50 for parsing and 40 for the O-space
					// build, 100 in total.
					SubMonitor progress = SubMonitor.convert(monitor, 100);
					progress.setTaskName(MessageFormat.format(Messages.BuildOSpace_build__0__,
															  ospaceName));
					
					// Delete the existing markers on the O-space folder
					HLogger.getLogger().debug("Compiling ospace '%s', deleting existing problem markers", new Object[] {ospaceName}); //$NON-NLS-1$
					// Markers are removed from the folder and all its descendants, so only
					// problems from this build remain.
					folder.deleteMarkers(
							"com.weldero.cside.ospaceProblemMarker", //$NON-NLS-1$
							true, IResource.DEPTH_INFINITE);
					progress.worked(10);
					if (progress.isCanceled())
					{
						return Status.CANCEL_STATUS;
					}
					
					// Parse the OScript tree
                    HLogger.getLogger().debug("Compiling ospace '%s', create type digst.", new Object[] {ospaceName}); //$NON-NLS-1$
					typeDigest = new TypeDigest(buildModule.getOScriptServer());
					HLogger.getLogger().debug("Compiling ospace '%s', parsing tree.", new Object[] {ospaceName}); //$NON-NLS-1$
					OLLCompiler compiler = new OLLCompiler(typeDigest, buildModule, ospaceName);
					compiler.parseTree(progress.newChild(50));
					if (progress.isCanceled())
					{
						return Status.CANCEL_STATUS;
					}

					// Build the O-space
					HLogger.getLogger().debug("Compiling ospace '%s', building ospace", new Object[] {ospaceName}); //$NON-NLS-1$
					compiler.buildOSpace(progress.newChild(40));
				}
				catch (CoreException cx)
				{
                    return new Status(IStatus.ERROR, OclipsePlugin.getID(),
                                      MessageFormat.format(Messages.BuildOSpace_build__0__failed,
                                                           folder.getName()), cx);
				}
				finally
				{
                    HLogger.getLogger().debug("Compiling ospace: finish build context."); //$NON-NLS-1$
                    // The build context is finished on every path, including cancel and failure.
                    BuildContext.getContext().finish();
                    // The digest holds a native VM object, so it is freed on cancel and failure too.
                    try {
                        if (typeDigest != null)
                            typeDigest.close();
                    } catch (CoreException cx) {
                        OclipsePlugin.log(cx);
                    }

                    if (monitor != null)
                        monitor.done();

                    HLogger.getLogger().debug("Compiling ospace finished."); //$NON-NLS-1$
                }

				return Status.OK_STATUS;
			}
		};
        // The workspace build rule keeps this job from running at the same time as other builds.
        job.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
		job.schedule();
    }

    @Override
    public String getActionGroup()
    {
        return "group.build"; //$NON-NLS-1$
    }
}
