/*
 * Runs as a background Eclipse job that walks every OSpace of every module on one server's OScript
 * VM and feeds each object's name and ID into the shared search index. run calls indexOSpaces,
 * which loops over modules and spaces. For each space, indexOSpace adds the root object, then
 * recurses depth-first through indexChildren, then adds the orphans. A RemoteException at any
 * level goes through handleRemoteException, which either cancels the job or rethrows it as a
 * CoreException. The search engine also calls the public indexOSpace directly to index a single
 * added OSpace.
 */
package com.weldero.oclipse.search;

import com.weldero.cside.diag.ProfilingManager;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.OScriptProcessTerminationSchedule;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.impl.OScriptServer;
import com.weldero.oclipse.model.oscript.impl.OSpace;
import com.weldero.oclipse.startup.XlatePopulator;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.OSpaceObjectDTO;
import com.weldero.oscript.ObjectID;

import java.rmi.RemoteException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Background job that indexes the contents of a server's OSpaces for search.
 *
 */
public class OScriptIndexerJob extends Job {

	/**
	 * Set by a cast in the constructor, so passing any IOScriptServer that is not an OScriptServer
	 * fails there with a ClassCastException.
	 */
	private OScriptServer server;
	private OScriptSearchEngine searchEngine;
	
	public OScriptIndexerJob(IOScriptServer aServer) {
		super("Indexing " + aServer.getName());
		searchEngine = OScriptSearchEngine.getInstance();
		server = (OScriptServer) aServer;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Stays OK unless indexing throws a CoreException, for example when the VM is missing or a
		// root object cannot be read.
		IStatus status = Status.OK_STATUS;
		
		long start = System.currentTimeMillis();
		
		try {
			indexOSpaces(server, monitor);
		} catch (CoreException exc) {
			status = new Status(IStatus.ERROR, OclipsePlugin.getID(), "Indexing failed.", exc);
		} finally {
		    // Sits in finally, so the elapsed time is profiled and logged on success and on
		    // failure alike.
		    long d = System.currentTimeMillis() - start;
		    ProfilingManager.getManager().profile("OScript Indexer finished in %d ms", d);
		    OclipsePlugin.log(String.format("OScript Indexer finished in %d ms", d));
		}
		
		// Placed after the try, so it runs both after success and after a CoreException has been
		// turned into an ERROR status.
		XlatePopulator.workerJobCompleted();
		
		return status;
	}
	
	/*
	 * Indexes every OSpace of every module of the server; stops when the monitor is cancelled.
	 */
	private IOScriptServer indexOSpaces(OScriptServer aServer, IProgressMonitor monitor) throws CoreException {
        IOScriptVM vm = aServer.getVM();
        if (vm != null) {				
			// Total work is the module count, and each module reports one unit only after all of
			// its spaces are done.
			monitor.beginTask("Indexing Modules", aServer.getModuleFragment().getModules().size());
			
			modules:
			for (IOScriptModule module : aServer.getModuleFragment().getModules()) {
				for (IOSpace space : module.getOSpaces()) {
					monitor.subTask(module.getName() + "." + space.getName());
					indexOSpace(vm, aServer, (OSpace) space);
					searchEngine.addPackageNames(space);
					// Cancellation is checked after each space, and the labelled break leaves both
					// loops; the code then still reaches monitor.done() and returns normally, so
					// run reports OK.
					if (monitor.isCanceled()) {
						break modules;
					}
				}			
				monitor.worked(1);
			}
			
			monitor.done();							
			return aServer;
        }
        else {
        	// Becomes an ERROR status in run when the server has no VM.
        	throw new OclipseCoreException("OScriptVM is not available.");
        }
	}
	
	/*
	 * Populate the search index by iterating over the OSpace elements, starting at the root
	 * object and then the orphaned objects.
	 */
	public void indexOSpace(IOScriptVM aVM, OScriptServer aServer, OSpace aSpace) throws CoreException {
		try {
			OSpaceObjectDTO rootDTO = aVM.getRootOSpaceObject(aSpace.getName());
			// A missing root stops the whole space, and its orphans are not indexed either.
			if (rootDTO == null) {
				throw new OclipseCoreException("Unable to retrieve root object for " + aSpace.getName());
			}
			
			ObjectID rootObjectID = new ObjectID(rootDTO.fObjectID);
			searchEngine.addIndexEntry(aServer, rootDTO.fName, rootObjectID);
			// The root is added before its descendants, so a root R with child A, where A has
			// child B, is indexed in the order R, A, B.
			indexChildren(aVM, aServer, rootDTO);
			
			//now go through the orphaned objects and do the same 
			indexOrphans(aVM, aServer, aSpace);
		}
		catch (RemoteException exc) {
			// The VM liveness check runs before deciding whether to cancel or rethrow.
			VMRegistry.getInstance().checkVitality(aServer.getEclipseProject());
			handleRemoteException(exc, aServer.getEclipseProject());
		}
	}
	
	/*
	 * Convenience method for traversing a set of child objects in order to calculate the 
	 * search index entries.
	 */
	private void indexChildren(IOScriptVM aVM, OScriptServer aServer, OSpaceObjectDTO aParentDTO) throws CoreException { 
		try {
			OSpaceObjectDTO[] childDTOs = aVM.listChildren(aParentDTO.fObjectID);
			// A null child array counts as having no children.
			if (childDTOs == null) {
				return;
			}
			
			for (OSpaceObjectDTO childDTO : childDTOs) {
				ObjectID objectID = new ObjectID(childDTO.fObjectID);
				searchEngine.addIndexEntry(server, childDTO.fName, objectID);
				// The recursion goes down only when the DTO reports children, which saves a
				// listChildren round trip for each leaf.
				if (childDTO.fHasChildren) {
					indexChildren(aVM, aServer, childDTO);
				}
			} 
		}
		catch (RemoteException exc) {
			VMRegistry.getInstance().checkVitality(aServer.getEclipseProject());
			handleRemoteException(exc, aServer.getEclipseProject());
		}		
	}
	
	private void indexOrphans(IOScriptVM aVM, OScriptServer aServer, OSpace aSpace) throws CoreException {
		try {
			OSpaceObjectDTO[] orphanDTOs = aVM.listOrphans(aSpace.getName());
			if (orphanDTOs == null) {
				return;
			}
			
			for (OSpaceObjectDTO orphanDTO : orphanDTOs) { 
				ObjectID objectID = new ObjectID(orphanDTO.fObjectID);
				searchEngine.addIndexEntry(server, orphanDTO.fName, objectID);
				if (orphanDTO.fHasChildren) {
					indexChildren(aVM, aServer, orphanDTO);
				}
			} 
			
		}
		catch (RemoteException exc) {
			VMRegistry.getInstance().checkVitality(aServer.getEclipseProject());
			handleRemoteException(exc, aServer.getEclipseProject());
		}
	}
	
	/*
	 * If the OScript process is scheduled for termination the RemoteException is ignored and
	 * the job is cancelled; otherwise it is rethrown as a CoreException.
	 */
	private void handleRemoteException(RemoteException exc, IProject aProject) throws OclipseCoreException {
		// Job.cancel marks the running job's monitor as cancelled; this method then returns
		// without throwing, so the caller finishes its current traversal and the loop in
		// indexOSpaces stops at its next cancellation check.
		if (OScriptProcessTerminationSchedule.isOScriptProcessScheduledForTermination(aProject)) {
			cancel();
		}
		else {
			throw new OclipseCoreException("OScript process communication problem.", exc);
		}
	}
}
