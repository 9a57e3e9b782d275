/*
 * Long reuses every Integer rule and changes only its reported name.
 */
package com.weldero.oscript.tools.types;

public class KOSTypeLong extends KOSTypeInteger {
    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "Long";
    }
}
