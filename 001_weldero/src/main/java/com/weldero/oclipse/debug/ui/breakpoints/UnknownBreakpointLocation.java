/*
 * Location implementing IVMBreakpointLocation that carries no data of its own.
 */
package com.weldero.oclipse.debug.ui.breakpoints;

public class UnknownBreakpointLocation implements IVMBreakpointLocation {

}
