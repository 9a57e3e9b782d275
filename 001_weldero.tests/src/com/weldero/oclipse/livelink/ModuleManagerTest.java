/*
 * Checks that an ospace is found under its lower-case name when the engine reports it in another
 * case, with a proxy engine registered for a new workspace project.
 */
package com.weldero.oclipse.livelink;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;

public class ModuleManagerTest {

	@Test
	public void ospaceIsFoundWhateverCaseTheEngineGivesIt() throws Exception {
		// the installed module list: one module, sample 1.0, whose ospace the engine names "Sample"
		Map<Long, Object> values = Map.of(2L, new long[] { 3 }, 3L, new long[] { 4, 5, 6, 7 }, 4L, "sample", 5L, "1.0",
				6L, new long[] { 8 }, 7L, "module/sample_1_0", 8L, "Sample");
		IOScriptVM vm = (IOScriptVM) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IOScriptVM.class },
				(p, m, a) -> switch (m.getName()) {
					case "compileScript" -> 1L;
					case "runScript" -> 2L;
					case "getListValues", "displayString" -> values.get(a[0]);
					// hashCode and equals also go through the handler; answering them lets the
					// proxy serve as a map key, since null for an int result would throw.
					case "hashCode" -> 0;
					case "equals" -> p == a[0];
					default -> null;
				});
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("modulemanager");
		project.create(null);
		project.open(null);
		VMRegistry.getInstance().registerVM(project, vm);
		try {
			assertEquals("sample", ModuleManager.getInstance(project).getModuleForOSpace("sample").getName());
		} finally {
			VMRegistry.getInstance().removeVM(project);
			project.delete(true, true, null);
		}
	}
}
