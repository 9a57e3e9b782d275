/*
 * Debugs scripts of a sample server whose server and first debug thread are shared by every test,
 * set up once in startServer and closed in stopServer. Tests set breakpoints as the editor ruler
 * does, start a script through RunScriptUtil and wait for the platform's suspend event on the
 * thread. They then read frames, variables and watch expressions, resume, and wait for the Run
 * Script jobs to end and the thread to leave suspension, so the next test finds it running.
 * Methods run by @Order, and the one with the highest order rewrites Counter.os, so it comes last.
 */
package com.weldero.oclipse.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.debug.ui.breakpoints.OclipseEditorToggleBreakpointsTarget;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.editor.EditorUtility;
import com.weldero.oclipse.ui.editor.ScriptFeatureEditor;
import com.weldero.oclipse.ui.navigator.actions.ForceBuildOSpaceTest;
import com.weldero.oclipse.ui.util.RunScriptUtil;
import com.weldero.oclipse.ui.wizard.project.SampleServer;
import com.weldero.oscript.compiler.ANTLRBasedParser;
import com.weldero.oscript.export.ObjectExporter;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.core.model.IWatchExpressionResult;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.function.Executable;

/**
 * Debugging on the engine stand-in, started as the model starts it (a debug launch).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class OScriptDebugTest {

	private static SampleServer sample;
	/**
	 * The first thread of the debug target. Every suspend, step and resume of the tests goes
	 * through it, and suspend events are matched against it by identity.
	 */
	private static OScriptThread thread;

	@BeforeAll
	public static void startServer() throws Exception {
		sample = new SampleServer("debugging");
		sample.start();
		// Read after start, so the project's VM target and its threads already exist.
		thread = ((OScriptDebugTarget) LaunchUtil.getVMTargetForProject(sample.server)).getThreads()[0];
	}

	@AfterAll
	public static void stopServer() throws Exception {
		// the debugger showed the sources of the frames
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		sample.close();
	}

	/**
	 * Toggles a breakpoint on the line of the file as a double click on the editor's ruler does.
	 */
	public static IBreakpoint toggleBreakpoint(IFile file, int line) throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		ITextEditor editor = (ITextEditor) IDE.openEditor(page, file);
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		new OclipseEditorToggleBreakpointsTarget().toggleLineBreakpoints(editor, new TextSelection(document, document.getLineOffset(line - 1), 0));
		// Closed without saving; the breakpoint stays behind as a marker on the file.
		page.closeEditor(editor, false);
		// Returns the first breakpoint whose marker is on the file; get throws if the toggle left
		// none there.
		return Arrays.stream(DebugPlugin.getDefault().getBreakpointManager().getBreakpoints())
				.filter(b -> file.equals(b.getMarker().getResource())).findFirst().get();
	}

	/**
	 * Returns the value string of the first variable with the name, or null when none has it. Null
	 * therefore also means the variable does not exist yet.
	 */
	private static String value(IVariable[] variables, String name) throws DebugException {
		for (IVariable variable : variables) {
			if (variable.getName().equals(name)) {
				return variable.getValue().getValueString();
			}
		}
		return null;
	}

	/**
	 * Waits until the scripts run by RunScriptUtil have ended. The thread's status follows its
	 * resume event, so the test then waits for it to leave the suspended state.
	 */
	private static void scriptsEnded() {
		// find(null) returns every job, and the wait ends once none is named "Run Script".
		SampleServer.waitFor(() -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(j -> j.getName().equals("Run Script")));
	}

	/**
	 * Runs the action and waits for the platform's suspend event of the thread with the detail,
	 * which the thread fires once its frames are reloaded, so no frame is read in the middle of a step.
	 */
	private static IStackFrame suspendedBy(int detail, Executable action) throws Throwable {
		// Set on the thread that delivers debug events and read by waitFor's polling.
		AtomicBoolean suspended = new AtomicBoolean();
		IDebugEventSetListener listener = events -> {
			for (DebugEvent event : events) {
				// Only events from the shared thread with the wanted detail count, so a STEP_END
				// suspend never satisfies a BREAKPOINT wait.
				if (event.getSource() == thread && event.getKind() == DebugEvent.SUSPEND && event.getDetail() == detail) {
					suspended.set(true);
				}
			}
		};
		// Registered before the action runs, so a suspend that arrives at once is not missed.
		DebugPlugin.getDefault().addDebugEventListener(listener);
		try {
			action.execute();
			SampleServer.waitFor(suspended::get);
		} finally {
			// Removed even when the wait fails, so listeners do not pile up across tests.
			DebugPlugin.getDefault().removeDebugEventListener(listener);
		}
		return thread.getTopStackFrame();
	}

	private static IWatchExpressionResult watch(String expression, IStackFrame frame) {
		List<IWatchExpressionResult> results = new ArrayList<IWatchExpressionResult>();
		// results.get(0) is read right after the call, so the delegate must report its result
		// before evaluateExpression returns.
		new OScriptWatchExpressionDelegate().evaluateExpression(expression, frame, results::add);
		return results.get(0);
	}

	@Test
	public void breakpointInScriptOfSourceStopsStepsAndResumes() throws Throwable {
		IFile file = sample.source.getFile("srcmodules/sample/SAMPLE/Util/Counter.os");
		IBreakpointManager breakpoints = DebugPlugin.getDefault().getBreakpointManager();
		IBreakpoint breakpoint = toggleBreakpoint(file, 11);
		try {
			// getRelatedElement maps the source file to its OSpace object, whose Describe feature
			// is then run.
			IOSpaceObject counter = (IOSpaceObject) OScriptModelManager.getOScriptModel().getRelatedElement(file);
			IStackFrame frame = suspendedBy(DebugEvent.BREAKPOINT,
					() -> RunScriptUtil.runScriptFeature((IScriptFeature) counter.getFeature("Describe")));
			assertEquals("Counter.Describe", frame.getName());
			assertEquals(11, frame.getLineNumber());
			// The frame's first variable is this, the object, whose children hold its features
			// such as fCount.
			IVariable self = frame.getVariables()[0];
			assertEquals("this", self.getName());
			assertEquals("10", value(self.getValue().getVariables(), "fCount"));
			// $Kernel is evaluated in the frame's context; its value string starts with "#".
			assertTrue(watch("$Kernel", frame).getValue().getValueString().startsWith("#"));

			frame = suspendedBy(DebugEvent.STEP_END, thread::stepOver);
			assertEquals(12, frame.getLineNumber());
			assertEquals("'Counter'", value(frame.getVariables(), "text"));
			// The watch expression gives the same value string as the frame variable.
			assertEquals("'Counter'", watch("text", frame).getValue().getValueString());

			thread.resume();
			scriptsEnded();
			// Resumed, the script ends its job first, and only then does the thread's state catch
			// up, so both are awaited in that order.
			SampleServer.waitFor(() -> !thread.isSuspended());
		} finally {
			// true also deletes the marker, so a later toggle on the same file starts with no
			// breakpoint there.
			breakpoints.removeBreakpoint(breakpoint, true);
		}
	}

	/**
	 * Runs last, as the exported Counter.os replaces the hand-written one of the other tests.
	 */
	@Test
	@Order(Integer.MAX_VALUE)
	public void breakpointInScriptOfExportedSourceStopsAtItsStatement() throws Throwable {
		IFile file = sample.source.getFile("srcmodules/sample/SAMPLE/Util/Counter.os");
		StringWriter exported = new StringWriter();
		// Prints the Counter object, parsed by the ANTLR-based parser, as source text into the
		// writer.
		new ObjectExporter(exported, new ANTLRBasedParser(), null).printObject((IOSpaceObject) OScriptModelManager.getOScriptModel().getRelatedElement(file));
		// as Overwrite Source writes it: the header of Describe on line 8, a blank line, its statements on lines 10 and 11
		file.setContents(new ByteArrayInputStream(exported.toString().getBytes()), true, false, null);
		// Rebuilds the OSpace so the running code and its line numbers come from the exported
		// file.
		ForceBuildOSpaceTest.buildOSpace(sample);
		IBreakpoint breakpoint = toggleBreakpoint(file, 10);
		try {
			IOSpaceObject counter = (IOSpaceObject) OScriptModelManager.getOScriptModel().getRelatedElement(file);
			IStackFrame frame = suspendedBy(DebugEvent.BREAKPOINT,
					() -> RunScriptUtil.runScriptFeature((IScriptFeature) counter.getFeature("Describe")));
			assertEquals(10, frame.getLineNumber());
			assertNull(value(frame.getVariables(), "text"));
			thread.resume();
			scriptsEnded();
			SampleServer.waitFor(() -> !thread.isSuspended());
		} finally {
			DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint(breakpoint, true);
		}
	}

	@Test
	public void scriptFeatureEditorTakesABreakpointAtACodeLine() throws Exception {
		IOSpaceObject util = (IOSpaceObject) OScriptModelManager.getOScriptModel()
				.getRelatedElement(sample.source.getFile("srcmodules/sample/SAMPLE/Util.os"));
		// Opens Greet of the SAMPLE Util object in a ScriptFeatureEditor rather than a file
		// editor.
		ScriptFeatureEditor editor = EditorUtility.openInEditor((IScriptFeature) util.getFeature("Greet"), true);
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		new OclipseEditorToggleBreakpointsTarget().toggleLineBreakpoints(editor, new TextSelection(document, document.getLineOffset(1), 0));
		IFile file = editor.getEditorInput().getAdapter(IFile.class);
		IBreakpointManager breakpoints = DebugPlugin.getDefault().getBreakpointManager();
		// Collects every breakpoint whose marker is on the editor input's file, so a second
		// breakpoint there would show up in the count.
		IBreakpoint[] set = Arrays.stream(breakpoints.getBreakpoints()).filter(b -> file.equals(b.getMarker().getResource()))
				.toArray(IBreakpoint[]::new);
		try {
			assertEquals(1, set.length);
			assertEquals(2, ((ILineBreakpoint) set[0]).getLineNumber());
		} finally {
			// The breakpoints are removed with their markers, even when an assertion fails.
			breakpoints.removeBreakpoints(set, true);
		}
	}

	@Test
	public void adHocScriptStopsAtEntryWithItsArgument() throws Throwable {
		IFile script = sample.source.getFile("hello.e");
		// Copies hello.e from the sample repository's stubs into the source project.
		script.create(Files.newInputStream(sample.repo.resolve("stubs/sample/hello.e")), true, null);
		IStackFrame frame = suspendedBy(DebugEvent.BREAKPOINT, () -> RunScriptUtil.runAdHocScript(script, new String[] { "'World'" }, true));
		assertEquals("hello.e", frame.getName());
		assertEquals(2, frame.getLineNumber());
		// The passed argument appears as the variable who, with its quotes.
		assertEquals("'World'", value(frame.getVariables(), "who"));

		// resumed from the target: the script runs to its end
		thread.getDebugTarget().resume();
		scriptsEnded();
		// As in the breakpoint tests, job end first and then the thread's state, so the next test
		// finds the thread running.
		SampleServer.waitFor(() -> !thread.isSuspended());
	}
}
