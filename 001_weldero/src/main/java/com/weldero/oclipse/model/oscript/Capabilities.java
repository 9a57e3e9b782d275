/*
 * Records which optional features a remote OScript VM reports, as one boolean per known capability
 * name. The names come from the VM's getCapabilities call or from a given array and are matched
 * without regard to case. Unknown names are logged and shown as a warning status.
 */
package com.weldero.oclipse.model.oscript;

import com.weldero.cside.cs.CSEclipseUtil;
import com.weldero.hlogger.HLogger;
import com.weldero.oscript.IOScriptVM;

import java.rmi.RemoteException;

public class Capabilities {

    private boolean callBuiltin = false;
    public static final String CALLBUILTIN = "CALL_BUILTIN";
    private boolean capabilities = false;
    public static final String CAPABILITIES = "CAPABILITIES";
    private boolean getNextBreakpointLine = false;
    public static final String NEXTBREAKPOINT = "GET_NEXT_BREAKPOINT_LINE";
    private boolean registerOnOpenOSpaceCallback = false;
    public static final String OPENOSPACE = "OPEN_OSPACE_CALLBACK";
    private boolean registerPreOpenOSpaceCallback = false;
    public static final String PREOPENOSPACE = "PRE_OPEN_OSPACE_CALLBACK";
    private boolean supportObjectID64 = false;
    public static final String OBJECTID64 = "OBJECT_ID_64";

    /**
     * Static because it runs inside the this(...) call, before the instance exists; a
     * RemoteException yields an empty array, leaving every flag false.
     */
    private static String[] loadCapabilities(IOScriptVM remoteVM) {
        HLogger.getLogger().trace("Capabilities.loadCapabilties of VM ");
        String[] retval;
        try {
            retval = remoteVM.getCapabilities();
        } catch (RemoteException e) {
            HLogger.getLogger().info("Capabilities Remote Exception while fetching %s ", e.toString());
            retval = new String[0];
        }
        return retval;
    }

    public Capabilities(IOScriptVM remoteVM) {
        this(loadCapabilities(remoteVM));
        // A VM that does not report the CAPABILITIES feature is probed instead: if calling the
        // builtin Str.Eol succeeds, call-builtin support is assumed, while a RemoteException
        // leaves the flag false.
        if (!this.capabilities) {
            try {
                remoteVM.callBuiltin("Str", "Eol", new long[0]);
                this.callBuiltin = true;
            } catch (RemoteException remoteE) {
                // NOP
            }
        }
    }

    public Capabilities(String[] rawCapabilities) {
        // Duplicate names just set the same flag again; an empty array leaves every flag false.
        for (String capability : rawCapabilities) {
            if (capability.equalsIgnoreCase(Capabilities.CALLBUILTIN)) {
                callBuiltin = true;
            } else if (capability.equalsIgnoreCase(Capabilities.CAPABILITIES)) {
                capabilities = true;
            } else if (capability.equalsIgnoreCase(Capabilities.NEXTBREAKPOINT)) {
                getNextBreakpointLine = true;
            } else if (capability.equalsIgnoreCase(Capabilities.OBJECTID64)) {
                // Only this capability also shows an OK status to the user.
                supportObjectID64 = true;
                CSEclipseUtil.showStatus(CSEclipseUtil.statusType.OK, String.format("OscriptVM supports %s ", capability), null);
            } else if (capability.equalsIgnoreCase(Capabilities.OPENOSPACE)) {
                registerOnOpenOSpaceCallback = true;
            } else if (capability.equalsIgnoreCase(Capabilities.PREOPENOSPACE)) {
                registerPreOpenOSpaceCallback = true;
            } else {
                HLogger.getLogger().info("Unknown Capability %s ", capability);
                CSEclipseUtil.showStatus(CSEclipseUtil.statusType.WARNING, String.format("Unknown Capability %s ", capability), null);
            }
        }
    }

    public boolean hasCallBuiltin() {
        return callBuiltin;
    }

    public boolean hasCapabilities() {
        return capabilities;
    }

    public boolean hasGetNextBreakpointLine() {
        return getNextBreakpointLine;
    }

    public boolean hasRegisterOnOpenOSpaceCallback() {
        return registerOnOpenOSpaceCallback;
    }

    public boolean hasRegisterPreOpenOSpaceCallback() {
        return registerPreOpenOSpaceCallback;
    }

}
