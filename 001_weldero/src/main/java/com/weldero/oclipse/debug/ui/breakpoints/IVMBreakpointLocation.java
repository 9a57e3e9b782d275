package com.weldero.oclipse.debug.ui.breakpoints;

/**
 * Marker interface for VM breakpoint locations.
 *
 */
public interface IVMBreakpointLocation {
}
