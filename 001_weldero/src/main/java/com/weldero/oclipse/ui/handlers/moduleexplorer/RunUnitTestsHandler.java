/*
 * Runs unit tests for the selected OScript element through a UnitTestRunner.
 */
package com.weldero.oclipse.ui.handlers.moduleexplorer;

import com.weldero.cside.util.unittest.UnitTestRunner;
import com.weldero.oclipse.ui.handlers.AbstractOScriptElementHandler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class RunUnitTestsHandler extends AbstractOScriptElementHandler {

	UnitTestRunner runner;

	@Override
	public boolean isEnabled() {
		// A new runner is built on every enablement check, and execute runs whichever runner the
		// latest check created.
		runner = new UnitTestRunner(selectedElement);
		return runner.isValidSelection();
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		runner.run();
		return null;
	}
}
