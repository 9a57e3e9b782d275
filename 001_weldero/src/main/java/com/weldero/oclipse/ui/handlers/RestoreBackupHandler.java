package com.weldero.oclipse.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the {@link RestoreBackupDialog}, whose constructor is visible only in this package.
 */
public class RestoreBackupHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		new RestoreBackupDialog(HandlerUtil.getActiveShellChecked(event)).open();
		return null;
	}
}
