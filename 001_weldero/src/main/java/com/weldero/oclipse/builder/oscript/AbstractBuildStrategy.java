/*
 * Provides the shared build steps that concrete strategies call from their build and saveOSpaces
 * implementations. getAllOspaces gathers ospaces from each source folder of a project.
 * buildOSpaces parses every ospace, drops those that fail to parse, then compiles the rest in
 * dependency order using BuildUtils.mapDependencies. It gathers errors as it goes and throws them
 * only after the shared BuildContext has been finished. Other helpers clear runtime error markers
 * across the whole workspace and queue a refresh of resource decorations on the display thread.
 */
package com.weldero.oclipse.builder.oscript;

import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.builder.BuildContext;
import com.weldero.oclipse.builder.Messages;
import com.weldero.oclipse.model.oscript.IOScriptProject;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.compiler.OScriptParseException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IDecoratorManager;
import org.eclipse.ui.PlatformUI;

abstract public class AbstractBuildStrategy {
	protected IProject project;
	protected TypeDigest digest;

	abstract public void build(IProgressMonitor monitor) throws CoreException;
	abstract public void saveOSpaces(IProgressMonitor monitor) throws CoreException;
	
	protected AbstractBuildStrategy(IProject project, TypeDigest digest) {
		this.project = project;
		this.digest = digest;		
	}
	
	/**
	 * buildOSpaces calls this for an ospace only after all of its prerequisites in the set are
	 * built, passing the compiler whose parseTree succeeded.
	 */
	protected void buildOSpace(final OLLCompiler compiler, final IProgressMonitor monitor) throws CoreException
	{
		compiler.buildOSpace(monitor);
	} 
	
	protected List<IOSpace> getAllOspaces(IOScriptProject project, IProgressMonitor monitor) throws CoreException {
		try {
			// Progress counts one tick per source folder.
			SubMonitor progress = SubMonitor.convert(monitor, project.getSourceFolders().size());
			List<IOSpace> ospaces = new ArrayList<IOSpace>();
			// Get all Project OSpaces in one go
			for (ISourceFolder folder : project.getSourceFolders()) {
				ospaces.addAll(folder.getOSpaces());
				progress.worked(1);
			}
			return ospaces;
		} finally {
			// Marks the caller's monitor done even when reading a folder's ospaces throws.
			if (monitor != null) monitor.done();
		}
	}

	protected void buildOSpaces(Collection<IOSpace> ospaces, IProgressMonitor monitor) throws CoreException, OclipseCoreException {
		try {
			// Of the 100 units, 1 covers VM collection, 1 the lock step, 48 parsing and 45
			// compiling.
			SubMonitor progress = SubMonitor.convert(monitor, 100);
			Map<IOSpace, OLLCompiler> ospaceCompilers = new HashMap<IOSpace, OLLCompiler>();
			ArrayList<OclipseCoreException> exceptions = new ArrayList<OclipseCoreException>();
			Collection<IOSpace> failedOSpaces = new ArrayList<IOSpace>();
			
			// Collect the VMs used by the ospaces:
			Set<IOScriptVM> vmsToLock = new HashSet<IOScriptVM>();
			for (IOSpace ospace : ospaces) {
				IOScriptVM vm = VMRegistry.getInstance().getVM(ospace.getOScriptServer().getEclipseProject());
				if (vm != null) {
					vmsToLock.add(vm);
				}
			}
			
			progress.worked(1);
			try {
				progress.subTask(Messages.Build_OScript_LockVM);
				progress.worked(1);

				SubMonitor loopProgress = progress.newChild(48).setWorkRemaining(ospaces.size());
				// Parse the source files:
				for (IOSpace ospace : ospaces) {
					OLLCompiler compiler = new OLLCompiler(digest, ospace);
					try {
						IFolder ospaceFolder = ospace.getFolder();
						// Clears the ospace's earlier problem markers, including subtypes at every
						// depth, before it is parsed again.
						ospaceFolder.deleteMarkers("com.weldero.cside.ospaceProblemMarker", true,
								IResource.DEPTH_INFINITE);
						compiler.parseTree(loopProgress.newChild(1));
						// Only ospaces that parsed get an entry, so the lookup in the compile loop
						// depends on the failed ones being removed first.
						ospaceCompilers.put(ospace, compiler);
					} catch (final OScriptParseException ex) {
						failedOSpaces.add(ospace);
						exceptions.add(ex);
					} finally {
						loopProgress.worked(1);
					}
					if (loopProgress.isCanceled())
						break;
				}
				
				// On cancel, it returns before compiling and collected parse errors are not
				// thrown, though the finally blocks still run.
				if (progress.isCanceled()) {
					return;
				}
				
				// This changes the caller's collection. Because mapDependencies ignores ospaces
				// outside the set, a dependent of a failed ospace is still built.
				ospaces.removeAll(failedOSpaces);
				try {
					progress.subTask(Messages.Build_OScript_Get_Dependencies);
					// Example: A requires B and B requires nothing, giving {A:[B], B:[]}. The
					// first round builds B, which empties A's list, and the second round builds A.
					Map<IOSpace, List<IOSpace>> unbuiltDependencies = BuildUtils.mapDependencies(ospaces);
		
					// Allows two ticks per ospace.
					SubMonitor whileLoopProgress = progress.newChild(45).setWorkRemaining(2 * unbuiltDependencies.keySet().size());
					whileLoopProgress.subTask(Messages.Build_OScript_Build_OSpaces);
		
					// build the ospaces in dependency order
					while (!unbuiltDependencies.isEmpty()) {
						List<IOSpace> builtOspaces = new ArrayList<IOSpace>();
						// Built ospaces are collected and removed only after this iteration,
						// because changing the map while iterating its key set would break the
						// iterator.
						for (IOSpace ospace : unbuiltDependencies.keySet()) {
							if (unbuiltDependencies.get(ospace).isEmpty()) {
								whileLoopProgress.subTask(MessageFormat.format(
										Messages.Build_OScript_Compile__0__, ospace.getName()));
								buildOSpace(ospaceCompilers.get(ospace), whileLoopProgress.newChild(1));
								builtOspaces.add(ospace);
								whileLoopProgress.worked(1);
							}
							if (whileLoopProgress.isCanceled())
								break;
						}
						// If a full pass builds nothing, for example when A and B require each
						// other, no list can ever become empty and the while loop would never end.
						if (builtOspaces.isEmpty()) {
							throw new OclipseCoreException(Messages.Build_OScript_Unable_To_Find_Ospaces
									);
						}
						if (whileLoopProgress.isCanceled())
							break;
						// remove the built ospaces from the remaining dependencies
						for (IOSpace builtOspace : builtOspaces) {
							for (IOSpace ospace : unbuiltDependencies.keySet()) {
								List<IOSpace> dependencies = unbuiltDependencies.get(ospace);
								dependencies.remove(builtOspace);
							}
							// Removing each built key shrinks the map, which is what ends the
							// while loop.
							unbuiltDependencies.remove(builtOspace);
						}
						whileLoopProgress.worked(1);
						if (whileLoopProgress.isCanceled())
							break;
						}
				} catch (OclipseCoreException ex) {
					// Joins the earlier parse errors so that the context is finished and all
					// errors are reported together.
					exceptions.add(ex);
				}

			} finally {
				// Runs whether the steps above completed, threw or returned on cancel.
				BuildContext.getContext().finish();
			}
			// A single error is rethrown unchanged. Several errors are wrapped in an ERROR
			// MultiStatus that holds each error's status.
			if (!exceptions.isEmpty()) {
				// there were errors.
				if (exceptions.size() > 1) {
					MultiStatus status = new MultiStatus(OclipsePlugin.getID(), IStatus.ERROR, Messages.Build_OScript_Failed, null);
					for (OclipseCoreException e : exceptions) {
						status.add(e.getStatus());
					}
					throw new OclipseCoreException(status);
				} else {
					throw exceptions.get(0);
				}
			}
		} finally {
			if (monitor != null) monitor.done();
		}
	}
	
	/**
	 * Deletes runtime error markers and their subtypes from every project in the workspace, not
	 * only this one.
	 */
	protected void deleteRuntimeErrorMarkers() throws CoreException {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		if (root != null) {
			root.deleteMarkers("com.weldero.cside.oscriptRuntimeErrorMarker", true,
					IResource.DEPTH_INFINITE);
		}
	}
	
	protected void updateOScriptExplorerDecorations() {
		// Posts the decorator refresh to the SWT display thread and returns without waiting for it
		// to run.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				IDecoratorManager decoMgr = PlatformUI.getWorkbench().getDecoratorManager();
				decoMgr.update("com.weldero.oclipse.ui.model.oscriptResourceLabelDecorator"); //$NON-NLS-1$
			}
		});
	}
}
