/*
 * Checks that a debug target suspends its thread when the engine reports a script error, with a
 * proxy engine in place of a live one.
 */
package com.weldero.oclipse.debug;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.ui.wizard.project.SampleServer;
import com.weldero.oscript.IOScriptVM;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.junit.jupiter.api.Test;

public class OScriptThreadTest {

	@Test
	public void scriptErrorSuspendsTheThread() throws Exception {
		// an engine whose status constants are all 0, so any other status is a script error
		IOScriptVM vm = (IOScriptVM) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IOScriptVM.class },
				(p, m, a) -> m.getReturnType() == int.class ? 0 : m.getReturnType() == String.class ? "error" : null);
		OScriptDebugTarget target = new OScriptDebugTarget(Fakes.of(IOScriptProcess.class, "getVM", new DebugVMWrapper(vm, null)), false);
		OScriptThread thread = target.getThreads()[0];
		List<DebugEvent> events = new CopyOnWriteArrayList<DebugEvent>();
		IDebugEventSetListener listener = set -> events.addAll(Arrays.asList(set));
		DebugPlugin.getDefault().addDebugEventListener(listener);
		try {
			// 7 is not 0, so it counts as a script error; the wait ends once a SUSPEND event whose
			// source is the target's first thread arrives.
			target.handleDebug(7);
			SampleServer.waitFor(() -> events.stream().anyMatch(e -> e.getSource() == thread && e.getKind() == DebugEvent.SUSPEND));
		} finally {
			DebugPlugin.getDefault().removeDebugEventListener(listener);
			target.terminate();
		}
	}
}
