package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.debug.OScriptDebugElement;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oscript.FrameVariableTable;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegister;
import org.eclipse.debug.core.model.IRegisterGroup;

/**
 * IRegisterGroup implementation for OScript threads.
 */
public class OScriptRegisterGroup extends OScriptDebugElement implements IRegisterGroup {

	/**
	 * Starts as an empty array so getRegisters and hasRegisters work before the first reload.
	 */
	private IRegister[] registers = new IRegister[] {};
	
	private final int frameID;
	
	
	public OScriptRegisterGroup(OScriptDebugTarget target, int frameID) {
		super(target);
		this.frameID = frameID;
	}

	/*
	 * IRegisterGroup implementation
	 */
	
	public String getName() throws DebugException {
		return "OScript VM";
	}

	public IRegister[] getRegisters() throws DebugException {
		return registers;
	}

	public boolean hasRegisters() throws DebugException {
		if (registers.length > 0) {
			return true;
		}
		return false;
	}
	
	/*
	 * OScript implementation
	 */
	
	public void reload(FrameVariableTable registerTable) {
		// The array is reallocated only when the variable count changes. A reload with the same
		// count keeps the existing registers so each one can be updated in place.
		if (registers == null || registers.length != registerTable.variableCount()) {
			// if we don't have a register, create the empty shells
			registers = new IRegister[registerTable.variableCount()];
		}
		
		// Table entries are 1-based: array slot i reads table entry i + 1, so slot 0 holds
		// variable 1.
		for (int i = 0; i < registerTable.variableCount(); i++) {
			// update each of the values in the registers array
			try {
				if (registers[i] != null && registers[i] instanceof OScriptRegister) {
					OScriptRegister reg = (OScriptRegister)registers[i];
					if (reg.getName() == registerTable.getVariableName(i + 1)) {
						reg.setValue(registerTable.getVariableValue(i + 1));
						
						continue;
					}
				}
			} catch (DebugException e) {
				// don't worry about; this will just lead to reallocating the register
			}
			
			// either the register is empty or we should re-allocate
			registers[i] = new OScriptRegister(getDebugTarget(), frameID, registerTable.getVariableName(i + 1), 
					registerTable.getVariableValue(i + 1), this);
		}
	}
	
	public int getFrameID() {
		return frameID;
	}
	
}
