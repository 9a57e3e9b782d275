/*
 * Checks how an object reference value quotes a feature name before sending it to the engine, with
 * a proxy engine that records each stringToValue argument.
 */
package com.weldero.oclipse.debug.ui.variables;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.debug.DebugVMWrapper;
import com.weldero.oclipse.debug.IOScriptProcess;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oscript.IOScriptVM;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ObjRefValueTest {

	@Test
	public void featureNameWithQuoteIsSentAsStringLiteral() throws Exception {
		List<Object> literals = new ArrayList<Object>();
		IOScriptVM vm = (IOScriptVM) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IOScriptVM.class }, (p, m, a) -> {
			if (m.getName().equals("stringToValue")) {
				literals.add(a[0]);
			}
			// int methods answer 1 and long methods 2, so the numeric results setItem reads are
			// not null; all other methods answer null.
			return m.getReturnType() == int.class ? (Object) 1 : m.getReturnType() == long.class ? (Object) 2L : null;
		});
		OScriptDebugTarget target = new OScriptDebugTarget(Fakes.of(IOScriptProcess.class, "getVM", new DebugVMWrapper(vm, null)), false);
		try {
			// For the name it's the quote is doubled and the whole is wrapped in single quotes,
			// giving 'it''s'.
			new ObjRefValue(target, 3, null).setItem("it's", "1");
			assertTrue(literals.contains("'it''s'"), literals.toString());
		} finally {
			target.terminate();
		}
	}
}
