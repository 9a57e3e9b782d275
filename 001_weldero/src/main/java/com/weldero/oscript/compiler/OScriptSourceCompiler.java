package com.weldero.oscript.compiler;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.PersistentPropertyNames;
import com.weldero.oclipse.builder.oscript.TypeDigest;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.model.oscript.PackageName;
import com.weldero.oclipse.vm.NoVMException;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.CompilerListener;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.compiler.ast.OScriptParseTree;
import com.weldero.oscript.compiler.ast.ObjectNode;

import java.io.File;
import java.rmi.RemoteException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Static helpers that compile and parse OScript files through the project's VM; the class is never
 * instantiated.
 */
public class OScriptSourceCompiler {
	/**
	 * Compile the supplied file object, defining an Object space object.
	 * @param object - the OScript Object to be overwritten with the new object. 
	 * @param file   - the source of the object, on disk.
	 * @param digest - A Digest to use when type resolving and compiling the object's source.
	 * @throws CoreException if no VM is available or the VM cannot be reached
	 * 						 (compiler errors are reported as markers on the file).
	 */
	public static void compileObject(IOSpaceObject object, IFile file, TypeDigest digest) throws CoreException {
		HLogger.getLogger().trace("OscriptSourceCompiler.compileObject(object %s, file %s)", object, file);
		IProject project = file.getProject();
		IOScriptVM vm = VMRegistry.getInstance().getVM(project);

		if (vm == null) {
            throw new NoVMException();
		}

		// Removes markers of this type and its subtypes from this file only (DEPTH_ZERO), so the
		// listener's new markers replace those from the last compile.
		file.deleteMarkers("com.weldero.cside.ospaceProblemMarker", true, IResource.DEPTH_ZERO);

		File fileSpec = file.getLocation().toFile();

		try {
			vm.compileObject(fileSpec.getAbsolutePath(), 
					object.getID().getID(), 
					digest.getNativePointer(), 
					new OScriptSourceCompilerListener(project));
		} catch (RemoteException e) {
			// A RemoteException may mean the VM process is gone, so the registry checks the VM
			// before the failure is rethrown.
			VMRegistry.getInstance().checkVitality(project);
			throw new OclipseCoreException(e);
		}		

		IOScriptModel model = OScriptModelManager.getOScriptModel();
		// Listeners are notified whenever compileObject returns, even if the compile reported
		// errors as markers.
		model.notifyOScriptElementListeners(new OScriptElementChangeEvent(object.getParent(), object, OScriptElementChangeEvent.ELEMENT_CHANGED));
	}

	/**
	 * Parse an OScript source file. Results of the parse will be in the returned parse tree object.
	 * Errors will be reported as markers on the project's files.
	 * 
	 * @param vm - The OScriptVM to use for parsing
	 * @param file - The file to parse
	 * @return Returns an object representing the parse tree of the file
	 * @throws CoreException 
	 */
	public static OScriptParseTree parseFile(IOScriptVM vm, IFile file) throws CoreException {			
	    HLogger.getLogger().trace("OscriptSourceCompiler.parseFile( file %s)", file);
		CompilerListener listener;
        try {
            // Creating the listener exports it over RMI, which can fail the same way a VM call
            // can.
            listener = new OScriptSourceCompilerListener(file.getProject());
        } catch (RemoteException e) {
            VMRegistry.getInstance().checkVitality(file.getProject());
            throw new OclipseCoreException(e);
        }
		return parseFile(vm, file, listener);
	}

    public static OScriptParseTree parseFile(IOScriptVM vm, IFile file, CompilerListener listener) throws CoreException {
        HLogger.getLogger().trace("OscriptSourceCompiler.parseFile( file %s)", file);
		VMBasedParser parser = new VMBasedParser(vm);
		
		return parser.parse(file, listener);
    }

	public static IOSpaceObject getObject (IFile file) throws CoreException {
		HLogger.getLogger().trace("OscriptSourceCompiler.getObject( file %s)", file);
		IOScriptServer server = OScriptModelManager.getOScriptServer(file.getProject());
		
		// A missing file yields null before any property or parse lookup.
		if (!file.exists()) {
			// File does not exist
			return null;
		}
		
		// A cached object name skips parsing entirely; the name is used without checking it
		// against the current file content.
		String objectNameProperty = file.getPersistentProperty(PersistentPropertyNames.FILE_OBJECTNAME);
		if (objectNameProperty != null) {
			return server.getOSpaceObject( new ObjectName(objectNameProperty));
		}

		OScriptParseTree parseTree = parseObjectFile(file);

		if (parseTree == null) {
			return null;
		}

		ObjectName objectName = getObjectName(parseTree);
		if (objectName == null) {
			return null;
		}
		
		String ospaceName = objectName.getOspace();
		IOSpace ospace = server.getOSpace(ospaceName);
		// A missing ospace is an error, whereas an unparseable file just yields null.
		if (ospace == null) {
		    throw new OclipseCoreException(String.format("Cannot find object: Ospace %s was not found", ospaceName)); 
		}

		// The name is cached only after its ospace is found, so a failed lookup is retried on the
		// next call.
		file.setPersistentProperty(PersistentPropertyNames.FILE_OBJECTNAME, objectName.toString());
		
		return ospace.getObjectByName(objectName);
	}
	
	private static OScriptParseTree parseObjectFile(IFile file) throws CoreException {
		HLogger.getLogger().trace("OscriptSourceCompiler.parseObjectFile( file %s)", file);
		
	    IOScriptVM vm = VMRegistry.getInstance().getVM(file.getProject());
		try {
			// The no-op listener keeps this name lookup from adding markers to the file.
			return OScriptSourceCompiler.parseFile(vm, file, new NoopCompilerListener());
		} catch (RemoteException rx) {
			VMRegistry.getInstance().checkVitality(file.getProject());
			throw new OclipseCoreException(rx);
		} catch (OScriptParseException e) {
			return null;
		}
	}
	
	private static ObjectName getObjectName(OScriptParseTree parseTree) throws OclipseCoreException {
	    ObjectNode object = parseTree.getObject();
        String pkgName = parseTree.getPackage();
        String objectName = object.getName();

        return new ObjectName(PackageName.getPackageName(pkgName), objectName);
    }

	private OScriptSourceCompiler() {};
}
