/*
 * A read-only register shown in a register group, tied to the frame it was read from.
 */
package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.debug.OScriptDebugTarget;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegister;
import org.eclipse.debug.core.model.IRegisterGroup;

public class OScriptRegister extends OScriptVariable implements IRegister {

	private final IRegisterGroup parent;

	protected final int frameID;

	public OScriptRegister(OScriptDebugTarget target, int frameID, String name, long kosvalue, IRegisterGroup parent) {
		super(target, name, kosvalue);
		this.frameID= frameID;
		this.parent= parent;
		// Registers cannot be edited from the debugger.
		fSupportsValueModification= false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IRegister#getRegisterGroup()
	 */
	@Override
	public IRegisterGroup getRegisterGroup() throws DebugException {
		// Returns the group given at construction.
		return parent;
	}
}
