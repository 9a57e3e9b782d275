package com.weldero.oclipse.debug.ui.breakpoints;

import org.eclipse.core.runtime.Assert;

/**
 * Stores information about the location of a breakpoint in a VM Script file.
 * 
 */
public class VMScriptBreakpointLocation implements IVMBreakpointLocation {
	
	private final Long scriptPtr;
	private final int lineNo;
	
	/**
	 * A null pointer is accepted here. It fails only when getScriptPtr asserts on it.
	 */
	public VMScriptBreakpointLocation(Long ptr, int l) {
		this.scriptPtr = ptr;
		this.lineNo = l;
	}
	
	public Long getScriptPtr() {
		Assert.isNotNull(scriptPtr);
		return scriptPtr;
	}
	
	public int getLineNo() {
		return lineNo;
	}

}
