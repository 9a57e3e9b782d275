/*
 * Turns failures into Eclipse CoreExceptions whose status is always ERROR, carries this plugin's
 * id and has code 0. The string and throwable constructors build that status and substitute a
 * fallback message when none is available, while the IStatus constructor passes a prepared status
 * through unchanged.
 */
package com.weldero.oclipse;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class OclipseCoreException extends CoreException {
	private static final long serialVersionUID = 1L;

	public OclipseCoreException (Throwable t) {
		// A throwable with no localized message falls back to its class name, for example
		// "java.lang.NullPointerException".
		super (new Status(IStatus.ERROR,OclipsePlugin.getID(),0,
			t.getLocalizedMessage()==null?t.getClass().getName():t.getLocalizedMessage(),
				t));
	}

	public OclipseCoreException (String s) {
		super (new Status(IStatus.ERROR,OclipsePlugin.getID(),0,s==null?"":s,null));
	}

	public OclipseCoreException (String s, Throwable t) {
		super (new Status(IStatus.ERROR,OclipsePlugin.getID(),0,s==null?"":s,t));
	}

	public OclipseCoreException (IStatus stat) {
		super (stat);
	}
}
