package com.weldero.oclipse.ui.editor.actions;

import com.weldero.oclipse.OclipsePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.actions.RulerBreakpointAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Ruler menu action that enables or disables the breakpoint on the clicked line. update() must
 * run before the menu shows, since it finds the breakpoint and sets the label.
 */
public class RulerEnableDisableBreakpointAction extends RulerBreakpointAction {

	private IBreakpoint fBreakpoint;

	public RulerEnableDisableBreakpointAction(ITextEditor editor, IVerticalRulerInfo info) {
		super(editor, info);
	}

	@Override
	public void run() {
		if (fBreakpoint != null) {
			try {
				fBreakpoint.setEnabled(!fBreakpoint.isEnabled());
			} catch (CoreException e) {
				OclipsePlugin.log(e);
			}
		}
	}

	/**
	 * Disabled when the clicked line has no breakpoint.
	 */
	public void update() {
		fBreakpoint = getBreakpoint();
		setEnabled(fBreakpoint != null);
		try {
			setText(fBreakpoint != null && !fBreakpoint.isEnabled() ? Messages.Breakpoint_enable : Messages.Breakpoint_disable);
		} catch (CoreException e) {
			OclipsePlugin.log(e);
		}
	}
}
