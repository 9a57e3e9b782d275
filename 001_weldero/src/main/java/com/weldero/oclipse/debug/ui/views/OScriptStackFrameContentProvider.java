/*
 * Supplies the children of an OScript stack frame to the debug views. For the Variables view it
 * returns the frame's variables. It first drops the frame's cached list when the
 * variablesShowFilterChanged preference is set, and it sorts the result when the
 * debugSortVariables preference is on. For the Register view it returns register groups.
 */
package com.weldero.oclipse.debug.ui.views;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.OScriptStackFrame;

import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.internal.ui.model.elements.StackFrameContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;

public class OScriptStackFrameContentProvider extends StackFrameContentProvider implements IElementContentProvider {

	private static OScriptStackFrameContentProvider stackFrameCP = null;

	private OScriptStackFrameContentProvider() {
	}

	/**
	 * Created lazily on the first call and shared afterwards.
	 */
	public static OScriptStackFrameContentProvider getInstance() {
		if (stackFrameCP == null) {
			stackFrameCP = new OScriptStackFrameContentProvider();
		}
		return stackFrameCP;
	}

	protected Object[] getAllChildren(Object parent, IPresentationContext context, IViewerUpdate monitor) throws CoreException {
		if (parent instanceof IStackFrame) {
			String id = context.getId();
			IStackFrame frame = (IStackFrame) parent;
			IVariable[] variables;
			
			if (id.equals("org.eclipse.debug.ui.VariableView")) {
				boolean variableFilterChanged = Boolean.valueOf(OclipsePlugin.getWorkspacePref("variablesShowFilterChanged", "false"));
				if (variableFilterChanged) {
					((OScriptStackFrame)frame).clearVariables();
					OclipsePlugin.setWorkspacePref("variablesShowFilterChanged", "false");
				}
				
				variables = ((OScriptStackFrame) frame).getVariables();
				boolean sort = Boolean.valueOf(OclipsePlugin.getWorkspacePref("debugSortVariables", "false"));
				if (sort) {
					// Sorts a copy so the frame's own array keeps stack order; Arrays.sort needs
					// the variables to be mutually Comparable.
					IVariable[] v2 = variables.clone();
					Arrays.sort(v2);
					return v2;
				} else {
					return variables;
				}
			} else if (id.equals("org.eclipse.debug.ui.RegisterView")) {
				return frame.getRegisterGroups();
			}
			
		} else {
			// Any other parent cancels the update; it and unknown view ids both get an empty
			// result.
			monitor.cancel();	
		}
		
		return EMPTY;
	}

}
