/*
 * Runs OverwriteSourceHandler on a fake root object whose editor cannot be opened, and checks that
 * the resulting ExecutionException message starts with the command's name. The handler is
 * subclassed so that openEditor throws a CoreException. A runnable queued on the display presses
 * OK in any message dialog, so the handler gets past its question to the failing step.
 */
package com.weldero.oclipse.ui.handlers;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.model.oscript.PackageName;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.junit.jupiter.api.Test;

/**
 * Overwrite Source reports its own failures under its own name.
 */
public class OverwriteSourceHandlerTest {

	@Test
	public void failureNamesOverwriteSource() {
		OverwriteSourceHandler handler = new OverwriteSourceHandler() {
			@Override
			protected IEditorPart openEditor(IOSpaceObject element) throws CoreException {
				throw new CoreException(Status.error("no editor"));
			}
		};
		IOScriptPackage pkg = Fakes.of(IOScriptPackage.class, "getFullPackageName", PackageName.getPackageName("Space"));
		// The fake is a root object, Obj, in the package Space, with the fully qualified name
		// Space::Obj.
		handler.selectedOSpaceElement = Fakes.of(IOSpaceObject.class, "getName", "Obj", "toString", "Obj",
				"isRootObject", true, "getPackage", pkg, "getFullyQualifiedName", new ObjectName("Space::Obj"));
		Display display = Display.getCurrent();
		// Confirms the question the handler asks before it exports the object.
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (shell.getData() instanceof MessageDialog) {
					pressOk(shell);
				}
			}
		});

		// execute gets an empty ExecutionEvent. The assertion fails if execute returns normally or
		// throws another exception type.
		ExecutionException e = assertThrows(ExecutionException.class, () -> handler.execute(new ExecutionEvent()));
		assertTrue(e.getMessage().startsWith("Overwrite Source failed"), e.getMessage());
	}

	/**
	 * Searches the composite depth first for a button labelled OK and sends it a Selection event,
	 * as a click would. It returns true at the first match, so the search stops there.
	 */
	private static boolean pressOk(Composite composite) {
		for (Control control : composite.getChildren()) {
			if (control instanceof Button && IDialogConstants.OK_LABEL.equals(((Button) control).getText())) {
				control.notifyListeners(SWT.Selection, new Event());
				return true;
			} else if (control instanceof Composite && pressOk((Composite) control)) {
				return true;
			}
		}
		return false;
	}
}
