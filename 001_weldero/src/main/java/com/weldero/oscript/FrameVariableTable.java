/*
 * Wraps the rows that getArgs, getLocals and getRegisters return, where each row holds a variable
 * name at position 0 and a Long value handle at position 1.
 */
package com.weldero.oscript;

import java.io.Serializable;

public class FrameVariableTable implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Object[][] fFrameVariables;

	public FrameVariableTable(Object[][] frameVariables) {
		fFrameVariables = frameVariables;
	}
	
	/**
	 * Indexes run from 1: with three rows, 1 to 3 are valid, and 0 or 4 throw
	 * IllegalArgumentException.
	 */
	public String getVariableName(int index) {
		if (index >= 1 && index <= fFrameVariables.length) {
			return (String)fFrameVariables[index - 1][0];
		}
		throw new IllegalArgumentException("Invalid variable number for stack frame: " + index);
	}
	
	public long getVariableValue(int index) {
		if (index >= 1 && index <= fFrameVariables.length) {
			return (Long)fFrameVariables[index - 1][1];
		}
		throw new IllegalArgumentException("Invalid variable number for stack frame: " + index);
	}
	
	public int variableCount() {
		if (fFrameVariables == null) {
			return 0;
		}
		return fFrameVariables.length;
	}
	
}
