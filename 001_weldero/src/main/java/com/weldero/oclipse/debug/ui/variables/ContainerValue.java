package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.debug.OScriptDebugTarget;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;

/**
 * Container value that loads its children once and caches them.
 */
abstract class ContainerValue extends OScriptValue {

	protected ContainerValue(OScriptDebugTarget target, long valuePtr, OScriptVariable variable) {
		super(target, valuePtr);
		fVariable = variable;
	}

    protected OScriptVariable fVariable;

	private Boolean fHasVariables;
    private IVariable[] fVariables;
    private final Object fVariablesMutex= new Object();

    /* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IValue#hasVariables()
	 */
	@Override
	public boolean hasVariables() throws DebugException {
		// Shortcut -- if we have any variables whatsoever, we hold onto that state once determined.
		if(fHasVariables == null && fKOSValuePtr != 0) {
			// Computed only for a non-zero pointer, then cached. A zero pointer gives false on
			// every call without asking the VM.
			fHasVariables= getVM().length(fKOSValuePtr) > 0;
		}
		return fHasVariables == null ? false : fHasVariables;
	}

	@Override
	public final IVariable[] getVariables() throws DebugException {
		// Loaded once under the mutex. This value object never reloads its children afterwards.
		synchronized(fVariablesMutex) {
			if(fVariables == null)
				fVariables= loadVariables();
		}
        return fVariables;
	}

	protected abstract IVariable[] loadVariables() throws DebugException;

	/*
	 * Frees the values of the loaded child variables and replaces them with an
	 * empty array, then frees this value.
	 * (non-Javadoc)
	 * @see com.weldero.oclipse.debug.ui.variables.OScriptValue#freeKOSValue()
	 */
	@Override
	public void freeKOSValue() {
		if(fVariables != null) {
			for(IVariable var: fVariables) {
				if(var instanceof OScriptVariable)
					((OScriptVariable)var).freeKOSValue();
			}
			// After the values are freed, later getVariables calls return an empty array instead
			// of reloading from freed pointers.
			fVariables = OScriptVariable.NO_VARIABLES;
		}
		super.freeKOSValue();
	}
}
