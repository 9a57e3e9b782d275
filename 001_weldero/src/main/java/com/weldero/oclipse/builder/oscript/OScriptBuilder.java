/*
 * Runs the project build step for script ospaces and takes its project and resource delta from the
 * master builder it is created with. A build first checks that the project's VM exists, has
 * started and is available, and cancels otherwise. It creates a native type digest and refreshes
 * the home folder, then runs a full strategy for full or clean builds and an incremental one for
 * other build kinds. It saves the built ospaces and finally frees the digest. A clean only removes
 * the ospace problem markers from the project.
 */
package com.weldero.oclipse.builder.oscript;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.builder.Messages;
import com.weldero.oclipse.builder.OmniBuilder;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;

import java.text.MessageFormat;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public class OScriptBuilder extends IncrementalProjectBuilder {
	public static final String BUILDER_ID = OclipsePlugin.getID() + ".oscriptSourceBuilder";

	/**
	 * Supplies the project and the build delta. This builder asks the master builder instead of
	 * using its own.
	 */
	private OmniBuilder masterBuilder;
	
	public OScriptBuilder(final OmniBuilder builder) {
		masterBuilder = builder;
	}

	/**
	 * Deletes markers of the ospace problem type and its subtypes on the project and every
	 * resource below it. Built files are left in place.
	 */
	@Override
	public void clean(IProgressMonitor monitor) throws CoreException {
		try {
			SubMonitor subMonitor = SubMonitor.convert(monitor, "clean", 1);

			OclipsePlugin.log(MessageFormat.format(Messages.Build_Clean_OScript__0__, masterBuilder.getProject().getName()));

			// get the project to be cleaned
			IProject project = masterBuilder.getProject();

			// clean the project by removing all ospace problem markers
			project.deleteMarkers("com.weldero.cside.ospaceProblemMarker", true, IResource.DEPTH_INFINITE);
			subMonitor.worked(1);
		}
		finally {
			if(monitor != null) {
				monitor.done();
			}
		}
	}

	/**
	 * Progress adds up to 100 units: 1 for the VM check, 1 after the digest, 8 for the refresh, 80
	 * for the strategy build, 1 after building and 9 for saving.
	 */
	@Override
	public IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		try {
			// get the project to be built
			IProject project = masterBuilder.getProject();

			OclipsePlugin.log(MessageFormat.format(Messages.Build_Start_OScript__0__, project.getName()));
			SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

			IOScriptVM vm;
			subMonitor.subTask(Messages.Build_OScript_CheckVM);
			vm = VMRegistry.getInstance().getVM(project);
			if (vm == null) {
				OclipsePlugin.logError(Messages.Build_OScript_VMNotAvailable);
				throw new OperationCanceledException(Messages.Build_OScript_VMNotAvailable);
			}
			// All three checks must pass: the VM exists, its registry status is STARTED and the
			// project reports it available. Each failure is logged and cancels the build.
			if (VMRegistry.getInstance().getStatus(vm) != VMRegistry.VMStatus.STARTED) {
				OclipsePlugin.logError(Messages.Build_OScript_VMNotAvailable);
				throw new OperationCanceledException(Messages.Build_OScript_VMNotAvailable);
			}
			if (!VMRegistry.getInstance().isAvailable(project)) {
				OclipsePlugin.logError(Messages.Build_OScript_VMNotAvailable);
				throw new OperationCanceledException(Messages.Build_OScript_VMNotAvailable);
			}
			subMonitor.worked(1);
			if (subMonitor.isCanceled()) {
				throw new OperationCanceledException();
			}

			// get the build delta for this project
			subMonitor.subTask(Messages.Build_OScript_GetDelta);
			// Fetched before the build kind is examined, but only the incremental strategy
			// receives it.
			IResourceDelta delta = masterBuilder.getDelta(project);

			// create a type digest for this project
			IOScriptServer server =  OScriptModelManager.getOScriptServer(project);
			TypeDigest digest = new TypeDigest(server);
			try {
				subMonitor.worked(1);

				// refresh the OTHOME folder
				server.getOTHOMEFolder().refreshLocal(IResource.DEPTH_ZERO, subMonitor.newChild(8));

				if (subMonitor.isCanceled()) {
					throw new OperationCanceledException();
				}

				// build and save the OSpaces
				AbstractBuildStrategy buildStrategy;
				// FULL_BUILD and CLEAN_BUILD rebuild everything. Every other kind, such as an
				// incremental or auto build, works from the delta.
				if(kind == IncrementalProjectBuilder.FULL_BUILD || kind == IncrementalProjectBuilder.CLEAN_BUILD) {
					buildStrategy = new FullBuildStrategy(project, digest);
				}
				else {
                    buildStrategy = new IncrementalBuildStrategy(project, digest, delta);
				}

				if (subMonitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				subMonitor.subTask(Messages.Build_OScript_Build_OSpaces);
				buildStrategy.build(subMonitor.newChild(80));

				subMonitor.worked(1);
				subMonitor.subTask(Messages.Build_OScript_Save_OSpaces);
				// Saving runs only after build returns normally. An exception from build skips it
				// but still frees the digest.
				buildStrategy.saveOSpaces(subMonitor.newChild(9));

				OclipsePlugin.log(MessageFormat.format(Messages.Build_OScript_Complete__0__, project.getName()));
			}
			finally {
				// The digest holds a native VM object, so it is freed even on a cancel or when the refresh
				// or a strategy throws.
				digest.close();
			}
		}
		finally {
			if(monitor != null) {
				monitor.done();
			}
		}

		// Returning null requests no deltas of other projects for the next build.
		return null;
	}
}
