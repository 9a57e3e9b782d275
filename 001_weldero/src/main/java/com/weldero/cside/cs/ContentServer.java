/*
 * Represents one server installation identified by its home folder and kept in a static registry,
 * so each canonical home path maps to a single instance. The instance collects ospace file
 * locations and script modules as they are reported and derives the ospace folder from the kernel
 * ospace. The temp folder is found by compiling and running a short script on the VM of the
 * attached OScriptServer. For that reason setOscriptServer must be called before getCSTempDir or
 * checkRunningServerSanity.
 */
package com.weldero.cside.cs;

import com.weldero.cside.diag.DiagUtil;
import com.weldero.cside.hsystem.SystemManager;
import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.impl.OScriptModule;
import com.weldero.oclipse.model.oscript.impl.OScriptServer;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.OSpaceDTO;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFolder;

public class ContentServer {

	
	/**
	 * Keyed by canonical path string, so different spellings of one folder share an instance; the
	 * plain HashMap is not synchronized.
	 */
	private static Map<String,ContentServer> csRegistery= new HashMap<>(2);
	
	private Path OTHome;
	private Path ospaceFolder=null;
	private OScriptServer oscriptServer=null;
	
	private Map<String,Path> ospaceLocation;
	private Map<String,OScriptModule> modules;
	private OScriptModule coreModule=null;
	
	public static ContentServer getContentServer() {
		// Looks up the server attached to the workspace's server project and returns its instance,
		// or null when there is no such server.
		IOScriptServer oscriptserver= OScriptModelManager.getOScriptModel().getServer(DiagUtil.getWorkspaceServerProject()) ;
		if (oscriptserver==null) {
			return null;
		}
		return oscriptserver.getContentServer();
	}
	
	public static ContentServer getContentServer(Path othome) {
		String sothome=null;
		Path othomePath=null;
		
		try {
			// Canonicalization resolves symbolic links and '..'. A path that is not an existing
			// directory yields null without registering anything.
			sothome=othome.normalize().toAbsolutePath().toFile().getCanonicalPath();
			
			
			othomePath= Paths.get(sothome);
			if (!(Files.exists(othomePath)&&Files.isDirectory(othomePath))) {
				
				return null;
				}
		} catch (IOException e) {
			HLogger.getLogger().error(e);
			return null;
			}
		ContentServer cs=csRegistery.get(sothome); 
	if (cs==null){
		cs= new ContentServer(sothome);
		csRegistery.put(sothome, cs);
		}
	return cs;
	}
	
public static ContentServer getContentServer(URI OTHomeURI) {
	return getContentServer(Paths.get(OTHomeURI));
}

public static ContentServer getContentServer(IFolder folder) {
	return getContentServer(folder.getLocationURI());
}


	
	private ContentServer(String othome) {
		OTHome=Paths.get(othome);
		ospaceLocation= new HashMap<>();
		modules=new HashMap<>();
	}
	
	public void setOscriptServer(OScriptServer server) {
		oscriptServer=server;
		}
	
	public void addOspace(OSpaceDTO ospacedto) {
		// fFileSpec may be relative; it is resolved against the canonical OTHome, and a later
		// ospace with the same name replaces the earlier entry.
		Path ospacePath=getRelativeToOTHome(Paths.get(ospacedto.fFileSpec));
		
			HLogger.getLogger().trace("add ospace %s -- %s", ospacedto.fName,ospacePath);
		ospaceLocation.put(ospacedto.fName,ospacePath);
	}
	
	public Path  getOspaceLocation(String ospace) {
		return ospaceLocation.get(ospace);
	}
	
	/**
	 * Computed once from the kernel ospace's parent. For example, kernel at
	 * /ot/ospace_src/kernel.oll under home /ot gives ospace_src. Until a kernel ospace is added it
	 * returns null and retries on the next call.
	 */
	public Path getOspaceFolder() {
		if (ospaceFolder==null) {
			Path kernelpath=getOspaceLocation("kernel");
			if (kernelpath!=null) {
				/* folder containing the kernel ospace file, relative to OTHome */
				ospaceFolder=OTHome.relativize(kernelpath.getParent());
				HLogger.getLogger().trace("kernelpath %s",ospaceFolder);
			}
		}
		return ospaceFolder;
	}
	
	/* resolve a path against the OTHome of the CS */
	public Path  getRelativeToOTHome(Path p) {
		// An absolute argument comes back only normalized, since resolve ignores the base for
		// absolute paths.
		return OTHome.resolve(p).normalize();
	}
	
	public static void main(String args) {
		
		}
	
	
	
	/* modules */
	public boolean addModule(OScriptModule module) {
		if (module==null) {
			HLogger.getLogger().warn("Adding bad module %s",module);
			return false;
			}
		
		// Stored under the module's own name; the last module flagged as core becomes the core
		// module.
		modules.put(module.getName(), module);
		if (module.isCoreModule()) {
			coreModule=module;
			}
		
		return true;
		
		}

	public void addModule(IOScriptModule module) {
		addModule((OScriptModule)module);
		}
	
	public OScriptModule getModule(String name) {
		if (name==null) {
			return null;
			}
		
		// The requested name is lowercased before lookup, so only entries stored under a lowercase
		// name can match.
		return modules.get(name.toLowerCase());
		}

	public OScriptModule getCoreModule() {

		return coreModule;
		}
	
	
	/**
	 * Checks the server temp folder, then the user and system temp folders; the lists are
	 * parallel, so index i ties a path to its retrieval message. A folder that cannot be found
	 * makes the result false. A folder lacking exists, read, write or execute rights is only
	 * logged and collected for one warning dialog, and does not change the result.
	 */
	public boolean checkRunningServerSanity() {
		boolean flag = true;
		ArrayList<Path> paths = new ArrayList<Path>();
		ArrayList<String> errorMessage = new ArrayList<String>();
		ArrayList<String> errors = new ArrayList<String>();
		
		paths.add(getCSTempDir());
		paths.add(SystemManager.getSystemManager().getTempFolder(false));
		paths.add(SystemManager.getSystemManager().getTempFolder(true));
		
		errorMessage.add(Messages.Retrieve_CS_Directory);
		errorMessage.add(Messages.Retrieve_User_Directory);
		errorMessage.add(Messages.Retrieve_System_Directory);
		
		for(int i=0; i<paths.size(); i++) {
			if(paths.get(i) == null) {
				HLogger.getLogger().error(errorMessage.get(i));
				flag = false;
			}
			else {
				CSFileUtil.PathPermissions dirstatus = CSFileUtil.checkPathPermissions(paths.get(i));
				if(!(dirstatus.exists && dirstatus.readable && dirstatus.writeable && dirstatus.executable)) {
					OclipsePlugin.logWarning(MessageFormat.format(Messages.Check_Permissions__0__, dirstatus.path));
					errors.add(dirstatus.path.toString());
				}
				else {
					OclipsePlugin.log(MessageFormat.format(Messages.OK_Permissions__0__, dirstatus.path));
				}
			}
		}
		
		if(errors.size()>0) 
			OclipsePlugin.showWarningDialog(Messages.Path_Permissions, 
					MessageFormat.format(Messages.Directory_Permissions__0__, String.join(", ", errors)));
		return flag;
	}
	
	public Path getCSTempDir() {
		
		IOScriptVM vm=oscriptServer.getVM();
		
		if (vm==null) {
			HLogger.getLogger().error("No vm exists to call getCSTempDir");
			return null;
			}
		
		Path temp=null;
		long readTempDir=0;
		long dirResult=0;
		
		try {

			// The script returns the UploadDirectory preference. If that is undefined, it falls
			// back to the tempDir preference, whose default is the kernel's fDefaultTempDirRoot
			// feature or './temp'.
			String tempScript= new StringBuilder("Dynamic upload = $Kernel.SystemPreferences.GetPrefGeneral(\"UploadDirectory\")")
								.append(System.lineSeparator())
								.append("if(IsUndefined (upload) )")
								.append(System.lineSeparator())
								.append("Dynamic defValue ")
								.append(System.lineSeparator())
								.append("if ( OS.IsFeature($Kernel,'fDefaultTempDirRoot'))")
								.append(System.lineSeparator())
								.append("defValue = $Kernel.fDefaultTempDirRoot")
								.append(System.lineSeparator())
								.append("else")
								.append(System.lineSeparator())
								.append("defValue = './temp'")
								.append(System.lineSeparator())
								.append("end")
								.append(System.lineSeparator())
								.append("upload = $Kernel.SystemPreferences.GetPrefGeneral( \"tempDir\", defValue  )")
								.append(System.lineSeparator())
								.append("end")
								.append(System.lineSeparator())
								.append("return upload")
						.toString();
			
			
			/* these long are object handles in the VM */
			readTempDir=vm.compileScript(tempScript, null, null);
			
			// Handles of 0 or 1 count as failure; only larger values are ever released through
			// deleteValues.
			if (readTempDir<=1) {
				HLogger.getLogger().error("Could not construct the script on the VM");
				return null;
			}
			
			dirResult=vm.runScript(readTempDir, new long[0], false);
			HLogger.getLogger().info("compiled value = %s", Long.toString(dirResult));
			
			if (dirResult<=1) {
				vm.deleteValues(new long[] {readTempDir});
				HLogger.getLogger().error("compiled value = %s", Long.toString(dirResult));
				return null;
				}
			
			int resultType=vm.type(dirResult);
			
			// Only a string result is accepted; both handles are released before any later return.
			if (resultType!=vm.constant_KOSValueTypeString()) {
				vm.deleteValues(new long[] {readTempDir, dirResult});
				HLogger.getLogger().error("unexpected return result type = %s", Long.toString(resultType));
				return null;
				}
			
			
			String tempDirPath=vm.displayString(dirResult);
			HLogger.getLogger().info("String read is %s", tempDirPath);
			vm.deleteValues(new long[] {readTempDir, dirResult});
				
			temp=Paths.get(tempDirPath);
			// A relative answer such as './temp' becomes <OTHome>/temp after normalization.
			if (!temp.isAbsolute()) {
				
				HLogger.getLogger().info("read path %s is relative, construct it relative to OTHome %s", temp,OTHome);
				temp=OTHome.resolve(temp).normalize().toAbsolutePath();
				}
			

		} catch (RemoteException e) {
			// Handles obtained before the remote failure are released, and null is returned
			// because temp is only set after the last VM call.
			HLogger.getLogger().error(e);
			deleteHandles(vm, readTempDir, dirResult);

			}

	
		
	return temp;
	}

	/**
	 * Skips handles of 0 or 1 and releases each remaining one separately, so one failed delete
	 * does not stop the others.
	 */
	private static void deleteHandles(IOScriptVM vm, long... handles) {
		for (long h : handles) {
			if (h>1) {
				try {
					vm.deleteValues(new long[] {h});
				} catch (RemoteException e) {
					HLogger.getLogger().error(e);
				}
			}
		}
	}
}
