/*
 * Builds a new module on the OScript server from the wizard's OSpace name and version.
 * createModule creates the module and its ospace folder, registers a new OSpace, adds the module
 * to the server's module fragment and fills the OSpace with orphan objects. It then notifies model
 * listeners, refreshes the affected workspace projects and dumps the module through the oscript
 * exporter. setOSpaceName and setVersion must be called before createModule. Creating the orphans
 * needs three parent objects on the server, and stops with an OclipseCoreException if any is
 * missing.
 */
package com.weldero.oclipse.ui.wizard.module;

import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.ModuleFolder;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.model.oscript.impl.OScriptElementFactory;
import com.weldero.oclipse.model.oscript.impl.OScriptModule;
import com.weldero.oclipse.model.oscript.impl.OSpace;
import com.weldero.oclipse.model.oscript.impl.OSpaceObject;
import com.weldero.oclipse.ui.util.RunScriptUtil;
import com.weldero.oclipse.ui.wizard.NewOScriptElementController;
import com.weldero.oscript.export.ModuleExporter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Controller class for the New Module wizard.
 */
public class NewModuleController extends NewOScriptElementController {
	private String ospaceName;
	/**
	 * Three parts, major, minor and patch, as entered on the wizard page.
	 */
	private String[] version;

	public void createModule(IProgressMonitor monitor) throws IOException, CoreException {
		HashSet<IProject> projects = new HashSet<>();
		// The module name is the lower-cased OSpace name, so "MyOSpace" gives "myospace".
		String moduleName = ospaceName.toLowerCase();
		IOScriptServer server = sourceFolder.getOScriptServer();
		String versionStr = null;
		// An empty major part leaves the version null. Otherwise the parts are joined with dots,
		// so {"1","0","0"} gives "1.0.0".
		if (version[0].length() > 0) {
			versionStr = String.format("%s.%s.%s", version[0],version[1],version[2]);
		}

		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}

		try {
			monitor.beginTask("Creating module", 100);
			OScriptModule module = new OScriptModule(server, moduleName, versionStr, ModuleFolder.Location.STAGING);
			monitor.worked(5);
			// create the ospace folder
			IFolder moduleFolder = module.getModuleFolder().getFolder();
			File ospaceRoot = new File(moduleFolder.getLocation().toString(), "ospace");
			// The mkdirs result is not checked, so a folder that already exists is accepted.
			ospaceRoot.mkdirs();
			monitor.worked(5);

			// create the ospace
			OSpace ospace = OScriptElementFactory.getInstance().createOSpace(module, ospaceName);
			monitor.worked(5);
			// The OSpace is registered and the module is added to the server fragment before any
			// orphans are created inside this OSpace.
			module.registerOSpace(ospace);
			monitor.worked(5);
			server.getModuleFragment().addModule(module);
			monitor.worked(5);
			createOrphans(ospace, ospaceName, version);
			// Listeners hear of the new module only after its orphans exist.
			OScriptModelManager.getOScriptModel().notifyOScriptElementListeners(new OScriptElementChangeEvent(server.getModuleFragment().getParent(), server.getModuleFragment(), OScriptElementChangeEvent.CHILD_ADDED));

			// Refresh every project that contains the ospace file
			projects.add(module.getModuleFolder().getOSpaceFile(ospace).getProject());
			for (IFile iFile: ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(module.getModuleFolder().getOSpaceFile(ospace).getRawLocationURI())) {
				projects.add(iFile.getProject());
			}
			monitor.worked(5);
			for (IProject project: projects) {
				// Each project is refreshed to infinite depth so the workspace picks up the new
				// folder and files.
				project.refreshLocal(IResource.DEPTH_INFINITE, new SubProgressMonitor(monitor, 50));
			}
			monitor.worked(60);

			// Export the module
			ModuleExporter exporter = new ModuleExporter(module, sourceFolder);
			exporter.dumpModule(new SubProgressMonitor(monitor, 10));
			// Supplemental folders are dumped only for the new OSpace, and this call gets the
			// parent monitor rather than a sub-monitor.
			exporter.dumpSupplementalFolders(Arrays.asList(new IOSpace[] {ospace}),  monitor);
			monitor.worked(10);
		} catch (CoreException cx) {
			// CoreExceptions are logged and rethrown, while IOExceptions propagate without being
			// logged.
			OclipsePlugin.log(cx);
			throw cx;
		} finally {
			// Runs on every path so the monitor task is always ended.
			monitor.done();
		}

	}

	private void createOrphans(OSpace ospace, String ospaceName, String[] version) throws CoreException {
		createWebModuleOrphan(ospace, ospaceName, version);
		createConfigureRequestHandler(ospace, ospaceName);
	}

	/**
	 * Feature values are written as OScript literal source: strings in single quotes and lists in
	 * braces.
	 */
	private void createWebModuleOrphan(OSpace ospace, String ospaceName, String[] version) throws CoreException {
		String moduleName = ospace.getModule().getName();

		// For example, version {"1","0","0"} gives "{'1','0','r','0'}".
		String versionListValueStr = String.format("{'%s','%s','r','%s'}", version[0], version[1], version[2]);

		OSpaceObject webModule = (OSpaceObject) ospace.getOScriptServer().getOSpaceObject(new ObjectName("WEBDSP::WebModule"));
		if (webModule == null) throw new OclipseCoreException("Could not find WEBDSP::WebModule");
		OSpaceObject webModuleOrphan = OScriptElementFactory.getInstance().createOSpaceOrphan(webModule, ospace.getFullPackageName(), (ospaceName+"WebModule"));
		OScriptElementFactory.getInstance().createFeature(webModuleOrphan, "fEnabled", "true");
		OScriptElementFactory.getInstance().createFeature(webModuleOrphan, "fModuleName", String.format("'%s'",moduleName));
		OScriptElementFactory.getInstance().createFeature(webModuleOrphan, "fName", String.format("'%s'",ospaceName));
		OScriptElementFactory.getInstance().createFeature(webModuleOrphan, "fOSpaces", String.format("{'%s'}",ospace.getName().toLowerCase()));
		// The doubled percent sign leaves a literal "%1". For module "myospace" the value is
		// "'func=myospace.configure&module=myospace&nextUrl=%1'".
		OScriptElementFactory.getInstance().createFeature(webModuleOrphan, "fSetupQueryString", String.format("'func=%s.configure&module=%s&nextUrl=%%1'",moduleName,moduleName));
		OScriptElementFactory.getInstance().createFeature(webModuleOrphan, "fVersion", versionListValueStr);
		IScriptFeature dumpConfigScript = (IScriptFeature) webModuleOrphan.getFeature("0 DumpModuleConfigToFile");
		// Once the features are in place, the orphan's "0 DumpModuleConfigToFile" script is run.
		RunScriptUtil.runScriptFeature(dumpConfigScript);
	}

	private void createConfigureRequestHandler(OSpace ospace, String ospaceName) throws CoreException {
		String moduleName = ospace.getModule().getName();
		OSpaceObject configureRequestHandler = (OSpaceObject) ospace.getOScriptServer().getOSpaceObject(new ObjectName("WEBADMIN::AdminRequestHandler::Configure"));
		if (configureRequestHandler == null) throw new OclipseCoreException("Could not find WEBADMIN::AdminRequestHandler::Configure");
		// The orphan is named "Configure" and its fFuncPrefix is the module name, the same name
		// used in the func part of fSetupQueryString.
		OSpaceObject configureOrphan = OScriptElementFactory.getInstance().createOSpaceOrphan(configureRequestHandler, ospace.getFullPackageName(), "Configure");
		OScriptElementFactory.getInstance().createFeature(configureOrphan, "fEnabled", "true");
		OScriptElementFactory.getInstance().createFeature(configureOrphan, "fFuncPrefix", String.format("'%s'",moduleName));
		// The request handler group orphan is created after the Configure orphan.
		addRequestHandlerGroup(ospace, ospaceName);
	}

	private void addRequestHandlerGroup(OSpace ospace, String ospaceName) throws CoreException {
		OSpaceObject requestHandlerGroup = (OSpaceObject) ospace.getOScriptServer().getOSpaceObject(new ObjectName("WEBDSP::RequestHandlerGroup"));
		if (requestHandlerGroup == null) throw new OclipseCoreException("Could not find WEBDSP::RequestHandlerGroup");
		OSpaceObject requestHandlerGroupOrphan = OScriptElementFactory.getInstance().createOSpaceOrphan(requestHandlerGroup, ospace.getFullPackageName(), ospaceName+"RequestHandlerGroup");
		OScriptElementFactory.getInstance().createFeature(requestHandlerGroupOrphan, "fEnabled", "true");
		IScriptFeature setRequestHandlersScript = (IScriptFeature) requestHandlerGroupOrphan.getFeature("SetRequestHandlers");
		// Runs the orphan's SetRequestHandlers script after fEnabled has been set.
		RunScriptUtil.runScriptFeature(setRequestHandlersScript);
	}

	public void setOSpaceName(String ospaceName) {
		this.ospaceName = ospaceName;
	}

	public void setVersion(String[] version) {
		this.version = version;
	}
}
