/*
 * Starts one sample server for all tests after editing its source modules, then checks the built
 * model. A source file maps to its object and to the module made from the edited ini, a module ini
 * without ospaces is logged, and a breakpoint on a source file belongs to the server's debug
 * target. The log listener and the sample are static, added before the start and removed after all
 * tests, so messages logged while the server starts stay available to each test.
 */
package com.weldero.oclipse.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.debug.LaunchUtil;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.wizard.project.SampleServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.model.IBreakpoint;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class OScriptServerModelBuilderTest {

	/**
	 * Filled from logging threads, hence a CopyOnWriteArrayList.
	 */
	private static final List<String> logged = new CopyOnWriteArrayList<String>();
	private static final ILogListener listener = (status, plugin) -> logged.add(status.getMessage());
	private static SampleServer sample;

	@BeforeAll
	public static void startServer() throws Exception {
		sample = new SampleServer("modelbuilder");
		IFolder modules = sample.source.getFolder("srcmodules");
		// the ospace listed under a one-character key and in another case than the engine names it;
		// a version of its own shows that the module is made from this ini
		IFile ini = modules.getFile("sample/sample.ini");
		try (InputStream in = ini.getContents()) {
			// ospace_0=sample becomes 1=Sample, and every 1.0 in the text becomes 2.0, not only
			// the version line.
			String text = new String(in.readAllBytes()).replace("ospace_0=sample", "1=Sample").replace("1.0", "2.0");
			ini.setContents(new ByteArrayInputStream(text.getBytes()), true, false, null);
		}
		modules.getFolder("broken").create(true, true, null);
		// The broken module's ini has a description with a module name but lists no ospace.
		modules.getFile("broken/broken.ini").create(new ByteArrayInputStream("[description]\nmoduleName=broken\n".getBytes()), true, null);
		Platform.addLogListener(listener);
		sample.start();
	}

	@AfterAll
	public static void stopServer() throws Exception {
		Platform.removeLogListener(listener);
		sample.close();
	}

	@Test
	public void sourceFileMapsToTheObjectOfItsModule() {
		IOSpaceObject root = assertInstanceOf(IOSpaceObject.class, OScriptModelManager.getOScriptModel()
				.getRelatedElement(sample.source.getFile("srcmodules/sample/SAMPLE/SampleRoot.os")));
		assertEquals("SAMPLE::SampleRoot", root.getFullyQualifiedName().toString());
		// The ini's 2.0 is read back as version 2.0.0.
		assertEquals("sample 2.0.0", root.getOSpace().getModule().getName() + " " + root.getOSpace().getModule().getVersion());
	}

	@Test
	public void moduleIniWithoutOSpacesIsReported() {
		assertTrue(logged.stream().anyMatch(m -> m.startsWith("Check SourceModule broken")), logged.toString());
	}

	@Test
	public void breakpointOfSourceProjectBelongsToItsServer() throws Exception {
		// the source project as the model holds it when the workspace opens
		OScriptModelManager.getOScriptModel().addSourceProject(sample.source);
		IMarker marker = sample.source.getFile("srcmodules/sample/SAMPLE/Util.os").createMarker(IMarker.PROBLEM);
		// Any marker on the file will do; the breakpoint proxy reports the OScript debug model
		// identifier and this marker.
		IBreakpoint breakpoint = Fakes.of(IBreakpoint.class, "getModelIdentifier", "com.weldero.oscriptDebugModel", "getMarker", marker);
		assertTrue(((OScriptDebugTarget) LaunchUtil.getVMTargetForProject(sample.server)).supportsBreakpoint(breakpoint));
	}
}
